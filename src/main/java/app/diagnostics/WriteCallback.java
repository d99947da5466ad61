/*
 * Last stage of the probe chain. It records the sensor's result in the cache map and then calls
 * scanNext to continue.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;

class WriteCallback implements Adapter.MessageCallback {

    final ReadCallback readCallback;

    WriteCallback(ReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    @Override
    public void onFailure(Exception exception) {
        if (this.readCallback.probeCallback.scanCache.cancelled) {
            return;
        }

        // Scan next
        readCallback.probeCallback.scanCache.scanNext(this.readCallback.probeCallback.listener);
    }

    @Override
    public void onSuccess(AckResponse response) {
        if (readCallback.probeCallback.scanCache.cancelled) {
            return;
        }

        // A negative reply stores false in memory only. That entry reaches the file only when a
        // later supported sensor triggers saveCache.
        if (response.isNegative()) {
            // Save data to cache
            this.readCallback.probeCallback.scanCache.putEntry(readCallback.probeCallback.sensor.getDescriptor().getIdentifier(), false);

            // Scan next
            this.readCallback.probeCallback.scanCache.scanNext(this.readCallback.probeCallback.listener);
            return;
        }

        // Save data to cache
        this.readCallback.probeCallback.scanCache.putEntry(readCallback.probeCallback.sensor.getDescriptor().getIdentifier(), true);

        // Add to supported items
        this.readCallback.probeCallback.scanCache.supported.add(readCallback.probeCallback.sensor);

        // Save cache to file
        readCallback.probeCallback.scanCache.saveCache();

        // Scan next
        readCallback.probeCallback.scanCache.scanNext(this.readCallback.probeCallback.listener);
    }
}
