/*
 * Holds one row of the sensor value configuration list: the sensor's name, a check box showing
 * whether its chart is enabled, and a drag handle. Only one of check box and handle is visible at
 * a time, and the row background marks the row being dragged.
 */
package app.sensorvalues;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.raldelor.bimmerlink.R;

import ecu.SensorValue;

public class SensorValueViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private Context context;
    private CheckBox checkBox;
    private ImageView handleView;

    public SensorValueViewHolder(Context context, View view) {
        super(view);
        this.context = context;
        titleView = (TextView)view.findViewById(R.id.list_item_sensor_value_title_text_view);
        checkBox = (CheckBox)view.findViewById(R.id.list_item_sensor_value_check_box);
        handleView = (ImageView)view.findViewById(R.id.handle_image_view);
    }

    public void bind(final SensorValue item, final  SensorValuesConfigAdapter.ItemClickListener listener){
        titleView.setText(item.getDescriptor().getName());
        // A new click listener is set on every bind and replaces the one from the row's previous
        // item, so clicks report the item bound last.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
        checkBox.setChecked(item.isChartEnabled());
    }

    public void clearHighlight(){
        itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void highlight(){
        // Uses the colorBackground resource. clearHighlight resets to transparent rather than to
        // any earlier background.
        itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));
    }

    public void setHandleMode(boolean checkBoxMode){
        if( checkBoxMode ){
            checkBox.setVisibility(View.VISIBLE);
            handleView.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            handleView.setVisibility(View.VISIBLE);
        }
    }
}
