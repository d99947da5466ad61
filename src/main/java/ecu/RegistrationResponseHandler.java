/*
 * Last step of the timing read chain. It checks the answer to payload 22 40 05, stores the gear,
 * then asks the adapter to read the ECU details with the original callback and EcuStatus.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;

class RegistrationResponseHandler implements Adapter.MessageCallback {
    final SecondaryTimingCallback parent;

    RegistrationResponseHandler(SecondaryTimingCallback timingCallback) {
        parent = timingCallback;
    }

    @Override
    public void onFailure(Exception e) {
        parent.parent.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        // A negative response, or one with an identifier other than 0x62, ends the chain with a
        // plain Exception.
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

        // Gear comes only from a 12-byte payload, as the unsigned byte at offset 3; any other
        // length leaves it unset.
        if (response.getData().length == 0x0C) {
            int gear = response.getData()[0x03] & 0xFF;
            parent.parent.details.setGear(gear);
        }

        // Next, read vehicle details.
        parent.parent.ecu.readEcuDetails(parent.parent.details, parent.parent.callback);
    }
}
