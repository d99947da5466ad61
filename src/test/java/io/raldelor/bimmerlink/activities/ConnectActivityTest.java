package io.raldelor.bimmerlink.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sensorvalues.AdapterListItem;
import io.raldelor.bimmerlink.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    @Test
    public void launcherListsEveryAdapterTypeSortedByName() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.obd_adapter_selection_list_view);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((AdapterListItem) list.getAdapter().getItem(i)).getName());
        }
        String[] names = activity.getResources().getStringArray(R.array.interface_types);
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        assertArrayEquals(names, shown.toArray());
        assertEquals(false, activity.findViewById(R.id.continue_button).isEnabled());
    }
}
