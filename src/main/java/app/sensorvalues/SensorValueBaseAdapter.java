package app.sensorvalues;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class SensorValueBaseAdapter extends BaseAdapter {

    protected Context context;
    protected ArrayList items;

    public SensorValueBaseAdapter(Context context, ArrayList items) {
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
}
