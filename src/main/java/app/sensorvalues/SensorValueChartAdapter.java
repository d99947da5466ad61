/*
 * Fills grid cards that show one sensor reading each: the sensor's name, its current value text
 * and unit, and a chart of the reading's entry set. Whether the chart shows comes from the
 * sensor's stored chart setting, which is read through the context on every bind. The context and
 * items fields come from SensorValueBaseAdapter.
 */
package app.sensorvalues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.raldelor.bimmerlink.R;
import io.raldelor.bimmerlink.view.SensorValueChart;

import ecu.SensorValueReading;

import java.util.ArrayList;

public class SensorValueChartAdapter extends SensorValueBaseAdapter {

    public SensorValueChartAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // create a new view if none is passed to us
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_sensor_value_chart, null, true);
        }
        SensorValueReading sensorValueReading = (SensorValueReading)items.get(i);
        TextView titleTextView = (TextView)convertView.findViewById(R.id.sensor_value_title_text_view);
        titleTextView.setText(sensorValueReading.getSensorValue().getDescriptor().getName());
        TextView valueTextView = (TextView)convertView.findViewById(R.id.sensor_value_value_text_view);
        TextView unitTextView = (TextView)convertView.findViewById(R.id.sensor_value_unit_text_view);
        SensorValueChart chart = (SensorValueChart)convertView.findViewById(R.id.sensor_value_chart);
        // Boxed Boolean, unboxed by the if below. GONE hides the chart so that it takes no space
        // in the card.
        Boolean chartEnabled = sensorValueReading.getSensorValue().isChartEnabledStored(context);
        if (chartEnabled) {
            chart.setVisibility(View.VISIBLE);
        } else {
            chart.setVisibility(View.GONE);
        }
        // A reading with no value source yet has its value and unit cleared, so text left over
        // from a recycled card is not shown.
        if( sensorValueReading.getValueSource() != null ){
            valueTextView.setText(sensorValueReading.getValueSource().getText());
            unitTextView.setText(sensorValueReading.getSensorValue().getUnitText(context));
            if( chartEnabled ){
                chart.setEntrySet(sensorValueReading.getEntrySet());
            }
        } else {
            valueTextView.setText("");
            unitTextView.setText("");
            chart.setEntrySet(sensorValueReading.getEntrySet());
        }
        return convertView;
    }
}
