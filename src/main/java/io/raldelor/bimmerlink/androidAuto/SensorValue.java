/*
 * Tracks one sensor across repeated reads by its descriptor's unique key, keeping the latest
 * formatted reading and the highest one seen. fromList wraps the ECU's sensor list, and updateAll
 * feeds each result batch to every wrapper. toRows turns the wrappers into SensorRow entries that
 * show either current or maximum text.
 */
package io.raldelor.bimmerlink.androidAuto;

import androidx.car.app.CarContext;

import ecu.DecodedValue;
import ecu.FormattedValue;

import java.util.ArrayList;

class SensorValue {

    private final String key;
    private final String label;
    private Integer currentValue;
    private String currentText;
    private Integer maxValue;
    private String maxText;

    SensorValue(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Only the first result whose unique key matches is used. Its raw value is compared and its
     * formatted text and unit are stored; for example, raw readings 80, 95, 90 leave current at
     * the 90 text and max at the 95 text. A batch without this key leaves both unchanged.
     */
    private void updateValues(ArrayList decodedValues, CarContext carContext) {
        for (DecodedValue decodedValue : (ArrayList<DecodedValue>) decodedValues) {
            if (!decodedValue.getDefinition().getDescriptor().getUniqueKey().equals(key)) {
                continue;
            }

            FormattedValue formatted = decodedValue.getDefinition().formatValue(carContext, decodedValue);
            currentValue = decodedValue.getRawValue();
            currentText = String.format("%s %s", formatted.getText(), formatted.getUnitText());
            // The first reading after creation or resetMax seeds the maximum, so the comparison
            // below always has a value to compare with.
            if (maxValue == null) {
                maxValue = currentValue;
                maxText = currentText;
            }
            // The maximum is judged on the raw integer, not the text, and a tie keeps the earlier
            // text.
            if (currentValue > maxValue) {
                maxValue = currentValue;
                maxText = currentText;
            }
            break;
        }
    }

    /**
     * Every wrapper scans the whole batch, so the cost grows with wrappers times results.
     */
    static void updateAll(ArrayList sensorValues, ArrayList results, CarContext carContext) {
        for (SensorValue sensorValue : (ArrayList<SensorValue>) sensorValues) {
            sensorValue.updateValues(results, carContext);
        }
    }

    static SensorValue from(ecu.SensorValue sensorValue) {
        String key = sensorValue.getDescriptor().getUniqueKey();
        String label = sensorValue.getSensorName();
        return new SensorValue(key, label);
    }

    static ArrayList fromList(ArrayList sensorValues) {
        ArrayList newValues = new ArrayList();
        for (ecu.SensorValue sensorValue : (ArrayList<ecu.SensorValue>) sensorValues) {
            newValues.add(SensorValue.from(sensorValue));
        }
        return newValues;
    }

    static ArrayList toRows(ArrayList sensorValues, Boolean maxMode) {
        ArrayList rows = new ArrayList();
        for (SensorValue sensor : (ArrayList<SensorValue>) sensorValues) {
            String title = sensor.getLabel();
            String value;
            // Max mode shows the stored maximum text, otherwise the latest reading; both give a
            // dash until a reading arrives.
            if (maxMode) {
                value = sensor.getMaxText();
            } else {
                value = sensor.getCurrentText();
            }
            rows.add(new SensorRow(title, value));
        }
        return rows;
    }

    String getLabel() {
        return label;
    }

    String getCurrentText() {
        if (currentText == null) {
            // A dash stands in until the first matching reading arrives.
            return "—";
        }
        return currentText;
    }

    String getMaxText() {
        if (maxText == null) {
            return "—";
        }
        return maxText;
    }

    /**
     * The current reading is kept; the next matching reading becomes the new maximum.
     */
    void resetMax() {
        maxValue = null;
        maxText = null;
    }
}
