/*
 * First stage of the per-sensor probe chain that ScanCache.scanNext starts. It checks the reply to
 * the initial test request and then sends a request built from the sensor's descriptor, handing
 * the reply to ReadCallback. Any rejected reply or transport failure moves on to the next sensor.
 * Once the scan is cancelled, nothing further is sent and the listener is never called.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.SensorValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ProbeCallback implements Adapter.MessageCallback {

    final ScanCache scanCache;
    final ScanCache.ScanListener listener;
    /**
     * The sensor currently being probed. Later stages read its identifier from here when they
     * record the result.
     */
    final SensorValue sensor;

    ProbeCallback(ScanCache scanCache, ScanCache.ScanListener listener, SensorValue sensor) {
        this.scanCache = scanCache;
        this.listener = listener;
        this.sensor = sensor;
    }

    @Override
    public void onFailure(Exception exception) {
        if (this.scanCache.cancelled) {
            return;
        }

        // Scan next
        scanCache.scanNext(this.listener);
    }

    @Override
    public void onSuccess(AckResponse response) {
        if (scanCache.cancelled) {
            return;
        }

        // A negative reply means this sensor is skipped without a cache entry, so it is probed
        // again on the next scan.
        if (response.isNegative()) {
            // Scan next
            this.scanCache.scanNext(this.listener);
            return;
        }

        if (response.getServiceId() != 0x6C) {
            // Scan next
            this.scanCache.scanNext(this.listener);
            return;
        }

        // Prepare data
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Builds six bytes: 2C F0, the address high byte, the address low byte, 01 and the
            // length. For address 0x1234 and length 2, the bytes are 2C F0 12 34 01 02. The length
            // is cut to its low 8 bits.
            stream.write(new byte[] {0x2C, (byte) 0xF0});
            int group = sensor.getDescriptor().getAddress();
            stream.write((byte)(group >> 8));
            stream.write((byte)(group & 0xFF));
            stream.write(1);
            stream.write((byte)sensor.getDescriptor().getLength());
        } catch (IOException ex) {
            // Unlike the other failure paths, this one ends the whole scan through the listener
            // instead of moving to the next sensor.
            this.listener.onFailure(new Exception("Invalid message"));
            return;
        }

        // Prepare
        Request request = new Request((byte)0x12, stream.toByteArray());
        scanCache.connection.sendWithProtocol(request, new ReadCallback(this));
    }
}
