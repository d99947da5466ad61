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
    final SensorValue sensor;

    ProbeCallback(ScanCache sc, ScanCache.ScanListener l, SensorValue s) {
        this.scanCache = sc;
        this.listener = l;
        this.sensor = s;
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
        ByteArrayOutputStream oss = new ByteArrayOutputStream();
        try {
            oss.write(new byte[] {0x2C, (byte) 0xF0});
            int group = sensor.getDescriptor().getAddress();
            oss.write((byte)(group >> 8));
            oss.write((byte)(group & 0xFF));
            oss.write(1);
            oss.write((byte)sensor.getDescriptor().getLength());
        } catch (IOException ex) {
            this.listener.onFailure(new Exception("Invalid message"));
            return;
        }

        // Prepare
        Request request = new Request((byte)0x12, oss.toByteArray());
        scanCache.connection.sendWithProtocol(request, new ReadCallback(this));
    }
}
