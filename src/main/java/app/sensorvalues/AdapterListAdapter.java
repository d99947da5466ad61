package app.sensorvalues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import io.raldelor.bimmerlink.R;

import java.util.ArrayList;

public class AdapterListAdapter extends SensorValueBaseAdapter {

    public AdapterListAdapter(Context context, ArrayList items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_adapter, viewGroup, false);
        }
        AdapterListItem item = (AdapterListItem)items.get(i);
        CheckedTextView nameTextView = (CheckedTextView)convertView.findViewById(R.id.adapter_name_text_view);
        nameTextView.setText(item.getName());
        nameTextView.setChecked(item.isSelected());
        return convertView;
    }
}
