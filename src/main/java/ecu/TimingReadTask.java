/*
 * Fallback read chain. It parses speed and torque from a timing response, then requests payload 22
 * 40 04 through SecondaryTimingCallback, which in turn requests 22 40 05 through
 * RegistrationResponseHandler before the details read. All three handlers write into the same
 * EcuStatus and report to the same address callback.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

class TimingReadTask implements Adapter.MessageCallback {
    final BmwEcuAdapter ecu;
    final BaseEcu.AddressCallback callback;
    final EcuStatus details;

    TimingReadTask(BmwEcuAdapter bmwEcu, BaseEcu.AddressCallback addressCallback, EcuStatus ecuDetails) {
        this.ecu = bmwEcu;
        this.callback = addressCallback;
        this.details = ecuDetails;
    }

    @Override
    public void onFailure(Exception e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {

        // A negative or unexpected answer ends the chain with an error, and no further request is
        // sent.
        if (response.isNegative()) {
            final Exception error = new Exception("Negative response");
            callback.onFailure(error);
            return;
        }

        if (response.getServiceId() != 0x62) {
            final Exception error = new Exception("Invalid service identifier.");
            callback.onFailure(error);
            return;
        }

        // Extract the timing data (big-endian 16-bit values, scaled by 10):
        if (response.getData().length == 0x0C) {
            byte[] rawResponse = response.getData();
            // Only a 12-byte payload is parsed. Torque uses offsets 6 and 7 the same way, so 0x00
            // and 0x64 give 100 * 10 = 1000.
            int speed = (((rawResponse[0x04] & 0xFF) << 8) + (rawResponse[0x05] & 0xFF)) * 10;
            details.setEngineSpeed(speed);

            int torque = (((rawResponse[0x06] & 0xFF) << 8) + (rawResponse[0x07] & 0xFF)) * 10;
            details.setEngineTorque(torque);
        }

        Request request = new Request(
            (byte) 0x12,
            new byte[]{0x22, 0x40, 0x04}
        );

        // Sent whether or not the timing values were parsed.
        ecu.connection.sendWithProtocol(request, new SecondaryTimingCallback(this));

    }
}
