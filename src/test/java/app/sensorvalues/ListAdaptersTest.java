package app.sensorvalues;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ecu.ConstantValueSource;
import ecu.DataDefinition;
import ecu.DecodedValue;
import ecu.PressureValue;
import ecu.SensorValue;
import ecu.SensorValueReading;
import ecu.ServiceItem;
import ecu.TimeValue;
import io.raldelor.bimmerlink.activities.ConnectActivity;
import io.raldelor.bimmerlink.R;
import io.raldelor.bimmerlink.models.BMWSensorValueDeserializer;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // A sensor value as EcuDescription reads it from a description file.
    private static SensorValue sensorValue(String id, String name, String unit) {
        String json = String.format("{\"id\":\"%s\",\"unit\":\"%s\",\"name\":{\"en\":\"%s\"},\"arg\":\"STAT_%s\","
                + "\"mul\":1,\"add\":0,\"div\":1,\"dataType\":\"unsigned char\"}", id, unit, name, id);
        return new SensorValue(new GsonBuilder().registerTypeAdapter(DataDefinition.class, new BMWSensorValueDeserializer())
                .create().fromJson(json, DataDefinition.class));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void filter(SensorValueSelectionAdapter adapter, String text) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        adapter.getFilter().filter(text, count -> done.countDown());
        for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(0, done.getCount());
    }

    @Test
    public void selectionRowsShowNameAndUnitAndFilterByNameInAnyCase() throws Exception {
        SensorValueSelectionAdapter adapter = new SensorValueSelectionAdapter(activity, new ArrayList(Arrays.asList(
                sensorValue("0x4300", "Oil temperature", "degC"), sensorValue("0x4301", "Engine speed", "1/min"),
                sensorValue("0x4302", "Gear", "-"))));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        assertEquals("Oil temperature", text(row, R.id.list_item_selection_title_text_view));
        assertEquals("°C", text(row, R.id.list_item_selection_subtitle_text_view));
        assertEquals(View.GONE, adapter.getView(2, row, list).findViewById(R.id.list_item_selection_subtitle_text_view).getVisibility());

        filter(adapter, "eNGINE");
        assertEquals(1, list.getCount());
        assertEquals("Engine speed", text(adapter.getView(0, null, list), R.id.list_item_selection_title_text_view));
        filter(adapter, "");
        assertEquals(3, list.getCount());
    }

    @Test
    public void configRowsBindClickAndModeAndReportDragsWhileHighlighted() {
        List<SensorValue> clicked = new ArrayList<>();
        List<int[]> moves = new ArrayList<>();
        ArrayList items = new ArrayList(Arrays.asList(sensorValue("0x4300", "Oil temperature", "degC"),
                sensorValue("0x4301", "Engine speed", "1/min"), sensorValue("0x4302", "Boost", "hPa")));
        ((SensorValue) items.get(1)).setChartEnabled(true);
        SensorValuesConfigAdapter adapter = new SensorValuesConfigAdapter(activity, items, clicked::add);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ReorderCallback((from, to) -> moves.add(new int[]{from, to})));
        touchHelper.attachToRecyclerView(recyclerView);
        activity.setContentView(recyclerView);
        shadowOf(getMainLooper()).idle();

        View row = recyclerView.getChildAt(1);
        assertEquals("Engine speed", text(row, R.id.list_item_sensor_value_title_text_view));
        assertTrue(((CheckBox) row.findViewById(R.id.list_item_sensor_value_check_box)).isChecked());
        row.performClick();
        assertSame(items.get(1), clicked.get(0));
        assertEquals(View.GONE, row.findViewById(R.id.list_item_sensor_value_check_box).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.handle_image_view).getVisibility());

        // Drag the first row below the second one.
        RecyclerView.ViewHolder dragged = recyclerView.getChildViewHolder(recyclerView.getChildAt(0));
        int height = dragged.itemView.getHeight();
        long now = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, height / 2f, 0));
        touchHelper.startDrag(dragged);
        assertEquals(activity.getResources().getColor(R.color.colorBackground), ((ColorDrawable) dragged.itemView.getBackground()).getColor());
        for (float y : new float[]{height, height * 1.6f, height * 1.7f}) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
            shadowOf(getMainLooper()).idle();
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, height * 1.7f, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[0, 1]", Arrays.toString(moves.get(0)));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) dragged.itemView.getBackground()).getColor());

        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
        shadowOf(getMainLooper()).idle();
        row = recyclerView.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_sensor_value_check_box).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.handle_image_view).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartCellsShowValueUnitAndChartOfTheReading() throws Exception {
        SensorValue oil = sensorValue("0x4300", "Oil temperature", "degC");
        SensorValue speed = sensorValue("0x4301", "Engine speed", "1/min");
        SensorValueReading oilReading = new SensorValueReading(oil);
        for (int raw : new int[]{80, 95, 90}) {
            oilReading.addValue(oil.formatValue(activity, new DecodedValue(oil, new byte[]{(byte) raw})));
        }
        speed.saveChartEnabled(activity, false);
        SensorValueReading speedReading = new SensorValueReading(speed);
        speedReading.addValue(speed.formatValue(activity, new DecodedValue(speed, new byte[]{100})));
        SensorValueChartAdapter adapter = new SensorValueChartAdapter(activity, new ArrayList(Arrays.asList(oilReading, speedReading)));
        GridView grid = new GridView(activity);
        grid.setAdapter(adapter);

        View cell = adapter.getView(0, null, grid);
        assertEquals("Oil temperature", text(cell, R.id.sensor_value_title_text_view));
        assertEquals("90", text(cell, R.id.sensor_value_value_text_view));
        assertEquals("°C", text(cell, R.id.sensor_value_unit_text_view));
        cell.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        cell.layout(0, 0, 200, cell.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(200, cell.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(p -> p == activity.getResources().getColor(R.color.sensor_value_chart_line)));

        View other = adapter.getView(1, cell, grid);
        assertSame(cell, other);
        assertEquals("rpm", text(other, R.id.sensor_value_unit_text_view));
        assertEquals(View.GONE, other.findViewById(R.id.sensor_value_chart).getVisibility());
    }

    @Test
    public void serviceCardsSortedByTitleShowCountDueDateRemainingAndReportReset() {
        List<ServiceItem> reset = new ArrayList<>();
        byte[] response = {0x62, 0x10, 0x01, 3, 1, 40, 2, 5, 27, 4, (byte) 0xFF, 1, 1, (byte) 0xFF, 2, 80, 0, 1, 28};
        ServiceListAdapter adapter = new ServiceListAdapter(activity, ServiceItem.parseResponse(ServiceItem.TYPE_SHORT, (byte) 0x40, response), reset::add);
        GridView grid = new GridView(activity);
        grid.setAdapter(adapter);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(text(adapter.getView(i, null, grid), R.id.service_title_text_view));
        }
        assertEquals(Arrays.asList("Brake fluid", "Engine oil", "Front brake pads"), titles);
        View oil = adapter.getView(1, null, grid);
        assertEquals("Count: 2", text(oil, R.id.service_count_text_view));
        assertEquals("Due: 05/2027", text(oil, R.id.due_to_text_view));
        assertEquals("40 % remaining", text(oil, R.id.service_remaining_text_view));
        assertEquals(40, ((ProgressBar) oil.findViewById(R.id.service_progress_bar)).getProgress());
        View fluid = adapter.getView(0, null, grid);
        for (int id : new int[]{R.id.due_to_text_view, R.id.service_remaining_text_view, R.id.service_progress_bar}) {
            assertEquals(View.GONE, fluid.findViewById(id).getVisibility());
        }
        fluid.findViewById(R.id.service_reset_button).performClick();
        assertEquals(Arrays.asList(adapter.getItem(0)), reset);
    }

    @Test
    public void mixedItemsShowHeadersAndValueRowsRecyclingOnlyTheirOwnLayout() {
        MixedItemAdapter adapter = new MixedItemAdapter(activity, new ArrayList(Arrays.asList(new ConstantValueSource("Pressures"),
                new PressureValue(R.string.clutch_a, 1200), new TimeValue(R.string.clutch_b, 300))));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        View header = adapter.getView(0, null, list);
        assertEquals("Pressures", text(header, R.id.title_text_view));
        View value = adapter.getView(1, header, list);
        assertNotSame(header, value);
        assertEquals("Clutch A", text(value, R.id.title_text_view));
        assertEquals("1200 mbar", text(value, R.id.value_text_view));
        assertSame(value, adapter.getView(2, value, list));
        assertEquals("300 ms", text(value, R.id.value_text_view));
        assertSame(header, adapter.getView(0, header, list));
        assertNotSame(value, adapter.getView(0, value, list));
    }

    @Test
    public void connectScreenChecksTheAdapterTypeTapped() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = connect.findViewById(R.id.obd_adapter_selection_list_view);
        list.performItemClick(null, 2, 2);

        CheckedTextView row = (CheckedTextView) list.getAdapter().getView(2, null, list);
        assertTrue(row.isChecked());
        assertEquals(((AdapterListItem) list.getAdapter().getItem(2)).getName(), row.getText().toString());
        assertFalse(((CheckedTextView) list.getAdapter().getView(1, row, list)).isChecked());
    }
}
