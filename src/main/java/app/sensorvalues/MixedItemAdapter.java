/*
 * Backs a list that mixes header rows and value rows, all taken from one list of value sources.
 * Each position picks its layout from the item's exact class. A ConstantValueSource becomes a
 * header that shows only its value, and anything else becomes a row with a value and a label. The
 * layout resource id is stored as the view's tag, so a recycled view is reused only when it was
 * inflated from the same layout.
 */
package app.sensorvalues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.raldelor.bimmerlink.R;

import ecu.ConstantValueSource;
import ecu.ValueSource;

import java.util.ArrayList;

public class MixedItemAdapter extends BaseAdapter {

	/**
	 * Raw list; getView casts every entry to ValueSource without checking.
	 */
	private ArrayList items;
	private Context context;
	
	public MixedItemAdapter(Context context, ArrayList items){
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ValueSource valueSource = (ValueSource)items.get(i);
		// This is an exact class match, so a subclass of ConstantValueSource is drawn as a value
		// row, not as a header.
		if( valueSource.getClass() == ConstantValueSource.class ){
			if( convertView == null ){
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_header, null, true);
				// The tag tells later calls which layout this view came from. A header view
				// offered for a value row fails the equals check below and is replaced.
				convertView.setTag(R.layout.list_item_header);
			}
			else if( !convertView.getTag().equals(R.layout.list_item_header) ){
				// Recycled view has a different layout. Create a new one.
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_header, null, true);
				convertView.setTag(R.layout.list_item_header);
			}
			TextView textView = (TextView)convertView.findViewById(R.id.title_text_view);
			textView.setText(valueSource.getValue(context));
		}
		else {
			if( convertView == null ){
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_transmission_adaptation_value, null, true);
				convertView.setTag(R.layout.list_item_transmission_adaptation_value);
			}
			else if( !convertView.getTag().equals(R.layout.list_item_transmission_adaptation_value) ){
				// Recycled view has a different layout. Create a new one.
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_transmission_adaptation_value,  null, true);
				convertView.setTag(R.layout.list_item_transmission_adaptation_value);
			}
			TextView titleTextView = (TextView)convertView.findViewById(R.id.title_text_view);
			TextView labelTextView = (TextView)convertView.findViewById(R.id.value_text_view);
			titleTextView.setText(valueSource.getValue(context));
			labelTextView.setText(valueSource.getLabel());
		}					
		return convertView;
	}
}
