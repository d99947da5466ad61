/*
 * Middle step of the timing read chain. It checks the answer to payload 22 40 04, stores the load
 * percent, then sends payload 22 40 05 to RegistrationResponseHandler.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

class SecondaryTimingCallback implements Adapter.MessageCallback {
    final TimingReadTask parent;

    SecondaryTimingCallback(TimingReadTask readTask) {
        parent = readTask;
    }

    @Override
    public void onFailure(Exception e) {
        parent.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        // A negative or unexpected answer ends the chain with a plain Exception, and no further
        // request is sent.
        if (response.isNegative()) {
            final Exception error = new Exception("Negative response");
            parent.callback.onFailure(error);
            return;
        }

        if (response.getServiceId() != 0x62) {
            final Exception error = new Exception("Invalid service identifier.");
            parent.callback.onFailure(error);
            return;
        }

        // Load is read only from a 29-byte payload, as the unsigned byte at offset 3.
        if (response.getData().length == 0x1D) {
            int load = response.getData()[0x03] & 0xFF;
            parent.details.setLoadPercent(load);
        }

        Request request = new Request(
            (byte) 0x12,
            new byte[]{0x22, 0x40, 0x05}
        );

        // The next handler reaches the task's details and callback through this object.
        parent.ecu.connection.sendWithProtocol(request, new RegistrationResponseHandler(this));
    }
}
