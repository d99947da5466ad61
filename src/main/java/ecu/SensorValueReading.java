package ecu;

import java.util.ArrayList;

// A sensor value on the chart screen: its latest formatted value and the recent values drawn in its chart.
public class SensorValueReading {
    private static final int MAX_ENTRIES = 100;

    private SensorValue sensorValue;
    private FormattedValue valueSource;
    private ArrayList entrySet = new ArrayList();

    public SensorValueReading(SensorValue sensorValue) {
        this.sensorValue = sensorValue;
    }

    public void addValue(FormattedValue value) {
        valueSource = value;
        entrySet.add(value.getValue());
        if (entrySet.size() > MAX_ENTRIES) {
            entrySet.remove(0);
        }
    }

    public SensorValue getSensorValue() {
        return sensorValue;
    }

    public FormattedValue getValueSource() {
        return valueSource;
    }

    public ArrayList getEntrySet() {
        return entrySet;
    }
}
