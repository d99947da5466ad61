package adapter;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ecu.BaseEcu;
import protocol.AckResponse;

// Records what an adapter reports, in order; next() runs the main looper until the following report arrives
class Events implements Adapter.ConnectionCallback, Adapter.MessageCallback, BaseEcu.ScanResultCallback {
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
    private int taken;
    // run between looper turns: a device played on the main thread
    Runnable device = () -> { };

    Object next() {
        long end = System.currentTimeMillis() + 15000;
        while (seen.size() <= taken) {
            assertTrue("no report from the adapter", System.currentTimeMillis() < end);
            device.run();
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return seen.get(taken++);
    }

    String nextError() {
        return ((Exception) next()).getMessage();
    }

    @Override public void onDevicesFound(ArrayList<Object> devices) { seen.add(devices); }
    @Override public void onConnected() { seen.add("connected"); }
    @Override public void onConnectionLost() { seen.add("lost"); }
    @Override public void onConnectFailed(Exception error) { seen.add(error); }
    @Override public void onError(Exception error) { seen.add(error); }
    @Override public void onFailure(Exception error) { seen.add(error); }
    @Override public void onSuccess(ArrayList addresses) { seen.add(addresses); }
    @Override public void onResponse(AckResponse response) { seen.add(response == null ? "none" : response); }
}
