/*
 * Second step of the authentication read chain. It checks the answer to payload 22 40 02, takes
 * gear and load from it, and then asks the adapter to read the ECU details with the original
 * callback and EcuStatus.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;

class ExtendedSeedResponseHandler implements Adapter.MessageCallback {
    final SeedRequestCallback parent;

    ExtendedSeedResponseHandler(SeedRequestCallback seedCallback) {
        parent = seedCallback;
    }

    @Override
    public void onFailure(Exception e) {
        // Errors are passed on only while the adapter is not enabled; otherwise they are dropped.
        if (!parent.parent.ecu.getEnabled()) {
            parent.parent.callback.onFailure(e);
        }
    }

    @Override
    public void onResponse(AckResponse response) {
        // While the adapter is enabled, the response is ignored and the callback is not called.
        if (parent.parent.ecu.getEnabled()) {
            return;
        }

        if (response.isNegative()) {
            final Exception error = new Exception("Negative response");
            parent.parent.callback.onFailure(error);
            return;
        }

        if (response.getServiceId() != 0x62) {
            final Exception error = new Exception("Invalid service identifier.");
            parent.parent.callback.onFailure(error);
            return;
        }

        // Only a 32-byte payload is parsed; any other length goes straight to the details read and
        // leaves gear and load unset here.
        if (response.getData().length == 0x20) {
            byte[] rawResponse = response.getData();
            int gear = rawResponse[0x03] & 0xFF;
            parent.parent.details.setGear(gear);

            // Load is the unsigned byte at offset 20, so 0xFA reads as 250 rather than -6.
            int load = rawResponse[0x14] & 0xFF;
            parent.parent.details.setLoadPercent(load);
        }

        // Next, read vehicle details.
        parent.parent.ecu.readEcuDetails(parent.parent.details, parent.parent.callback);
    }
}
