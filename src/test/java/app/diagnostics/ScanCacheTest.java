package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import ecu.DataDefinition;
import ecu.SensorValue;
import io.raldelor.bimmerlink.App;
import protocols.KlineProtocol;

// The simulated KWP DME defines and reads the sensor value 0x4300 but not 0x4400
@RunWith(RobolectricTestRunner.class)
public class ScanCacheTest {
    private static SensorValue sensor(String id, String dataType) {
        return new SensorValue(new DataDefinition(JsonParser.parseString("{\"id\": \"" + id + "\", \"unit\": \"\", \"name\": {\"en\": \"" + id
                + "\"}, \"arg\": \"\", \"mul\": 1, \"add\": 0, \"div\": 1, \"dataType\": \"" + dataType + "\"}").getAsJsonObject()));
    }

    private static AtomicReference<ArrayList> scan(ScanCache cache) {
        AtomicReference<ArrayList> supported = new AtomicReference<>();
        cache.scan(new ScanCache.ScanListener() {
            @Override public void onSuccess(ArrayList values) { supported.set(values); }
            @Override public void onFailure(Exception exception) { supported.set(null); }
        });
        return supported;
    }

    private static void run(AtomicReference<?> result) {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void probesEachSensorOnceAndKeepsTheSupportedOnesInItsCacheFile() {
        App.getInstance().setAdapterTypeName("sim");
        App.getInstance().getAdapter().protocol = new KlineProtocol();
        SensorValue coolant = sensor("0x4300", "unsigned int");
        SensorValue oil = sensor("0x4400", "unsigned char");

        AtomicReference<ArrayList> supported = scan(new ScanCache("dme", App.getInstance().getAdapter(), new ArrayList<>(Arrays.asList(coolant, oil))));
        run(supported);
        assertEquals(Arrays.asList(coolant), supported.get());
        assertTrue(new File(App.getInstance().getCacheDir(), "dme.cache").exists());

        // the cached sensor is known without asking the car
        SensorValue again = sensor("0x4300", "unsigned int");
        assertEquals(Arrays.asList(again), scan(new ScanCache("dme", App.getInstance().getAdapter(), new ArrayList<>(Arrays.asList(again)))).get());

        ScanCache cancelled = new ScanCache("other", App.getInstance().getAdapter(), new ArrayList<>(Arrays.asList(coolant)));
        supported = scan(cancelled);
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(supported.get());
    }
}
