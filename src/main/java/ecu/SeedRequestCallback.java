/*
 * First response step of the authentication read chain. An answer other than 0x62 switches to the
 * timing read. Otherwise it takes speed and torque from a 77-byte payload and sends payload 22 40
 * 02 to ExtendedSeedResponseHandler. Every step checks the adapter's enabled flag and does nothing
 * further while it is set.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

class SeedRequestCallback implements Adapter.MessageCallback {
    final AuthSequenceTask parent;

    SeedRequestCallback(AuthSequenceTask authTask) {
        parent = authTask;
    }

    @Override
    public void onFailure(Exception e) {
        // Errors reach the callback only while the adapter is not enabled.
        if (!parent.ecu.getEnabled()) {
            parent.callback.onFailure(e);
        }
    }

    @Override
    public void onResponse(AckResponse response) {
        if (parent.ecu.getEnabled()) {
            return;
        }

        if (response.getServiceId() != 0x62) {
            // Unexpected service identifier: fall back to the timing read.
            parent.ecu.readTiming(parent.callback, parent.details);
            return;
        }

        // Speed and torque are parsed only from a 77-byte payload; the second request is sent
        // either way.
        if (response.getData().length == 0x4D) {
            byte[] rawResponse = response.getData();
            // Big-endian 16-bit values, scaled by 10.
            int speed = (((rawResponse[0x27] & 0xFF) << 8) + (rawResponse[0x28] & 0xFF)) * 10;
            parent.details.setEngineSpeed(speed);

            int torque = (((rawResponse[0x29] & 0xFF) << 8) + (rawResponse[0x2A] & 0xFF)) * 10;
            parent.details.setEngineTorque(torque);
        }

        Request request = new Request(
                (byte) 0x12,
                new byte[]{0x22, 0x40, 0x02}
        );

        parent.ecu.connection.sendWithProtocol(request, new ExtendedSeedResponseHandler(this));
    }
}
