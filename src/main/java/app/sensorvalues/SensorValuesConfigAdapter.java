/*
 * RecyclerView adapter for the sensor value configuration list. Each bind fills a
 * SensorValueViewHolder with its sensor and the shared click listener. It also switches the row
 * between check box and drag handle according to the adapter-wide selection mode.
 */
package app.sensorvalues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.raldelor.bimmerlink.R;

import ecu.SensorValue;

import java.util.ArrayList;

public class SensorValuesConfigAdapter extends RecyclerView.Adapter<SensorValueViewHolder> {

	public interface ItemClickListener{
		public void onItemClick(SensorValue item);
	}

    private Context context;
    private ArrayList items;
    private boolean selectionMode = false;
    private ItemClickListener listener;

    public SensorValuesConfigAdapter(Context context, ArrayList items, ItemClickListener listener){
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public SensorValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_sensor_values_configuration, parent, false);
        return new SensorValueViewHolder(context, v);
    }

    /**
     * Neither this nor setSelectionMode notifies the RecyclerView, so rows change only when they
     * are next bound.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setSelectionMode(boolean enabled){
        selectionMode = enabled;
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public void onBindViewHolder(SensorValueViewHolder sensorValueViewHolder, int i) {
        bindItem(sensorValueViewHolder, i);
    }

    public ArrayList getItems(){
    	return items;
	}

    /**
     * Can be called on a holder directly to refresh it outside onBindViewHolder. Every entry of
     * items is cast to SensorValue.
     */
    public void bindItem(SensorValueViewHolder sensorValueViewHolder, int i){
    	SensorValue item = (SensorValue)items.get(i);
		sensorValueViewHolder.bind(item, listener);
        sensorValueViewHolder.setHandleMode(selectionMode);
    }

}
