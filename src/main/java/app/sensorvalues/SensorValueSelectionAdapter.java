/*
 * Lists selectable sensor values and narrows them by name as the user types. The filter builds a
 * new match list from the full list and hands it to publishResults. publishResults swaps it in as
 * the list that count, item lookup and views all read from, then redraws. Positions therefore
 * index the filtered list, not the full one.
 */
package app.sensorvalues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import io.raldelor.bimmerlink.R;

import ecu.SensorValue;

import java.util.ArrayList;

public class SensorValueSelectionAdapter extends BaseAdapter implements Filterable {

	private ArrayList allItems;
    private ArrayList filteredItems;
    private Context context;

	public SensorValueSelectionAdapter(Context context, ArrayList items) {
		this.context = context;
		this.allItems = items;
        // Both fields start as the same list, so before any filtering the full list is shown.
        this.filteredItems = items;
	}

    public ArrayList getFilteredItems() {
        return filteredItems;
    }

	@Override
	public int getCount() {
        return filteredItems.size();
	}

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call. The Filter base class runs performFiltering on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                // A null or empty term restores the full list itself rather than a copy.
                if (constraint == null || constraint.length() == 0) {
                    results.count = allItems.size();
                    results.values = allItems;
                } else {
                    // Matching is a case-insensitive substring test on the name. For example, the
                    // term "Temp" becomes "temp" and matches a sensor named "Oil Temperature".
                    String term = constraint.toString().toLowerCase();
                    ArrayList matches = new ArrayList();
                    for (SensorValue sensorValue : (ArrayList<SensorValue>)allItems) {
                        if (sensorValue.getDescriptor().getName().toLowerCase().contains(term)) {
                            matches.add(sensorValue);
                        }
                    }
                    results.count = matches.size();
                    results.values = matches;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

	@Override
	public Object getItem(int position) {
		return filteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// create a new view if none is passed to us
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sensor_values_selection, null, true);
		}
		SensorValue item = (SensorValue)filteredItems.get(position);
		TextView titleTextView = (TextView)convertView.findViewById(R.id.list_item_selection_title_text_view);
		titleTextView.setText(item.getDescriptor().getName());
		TextView subtitleTextView = (TextView)convertView.findViewById(R.id.list_item_selection_subtitle_text_view);
		// Sensors without unit text hide the subtitle. Otherwise it is set visible again, because
		// a recycled row may have had it hidden.
		if( item.getUnitText(context).length() > 0 ) {
			subtitleTextView.setText(item.getUnitText(context));
			subtitleTextView.setVisibility(View.VISIBLE);
		} else {
			subtitleTextView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
