/*
 * Checks the answer to the retry request sent from ModeSwitchTask. Only service identifier 0x71
 * marks the adapter as supported and reports true.
 */
package ecu;

import adapter.Adapter;
import io.raldelor.bimmerlink.exceptions.CommunicationException;
import protocol.AckResponse;

class ModeConfirmHandler implements Adapter.MessageCallback {
    final ModeSwitchTask parent;

    ModeConfirmHandler(ModeSwitchTask switchTask) {
        parent = switchTask;
    }

    @Override
    public void onFailure(Exception e) {
        parent.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        // There is no separate negative check here; any identifier other than 0x71 becomes a
        // CommunicationException.
        if (response.getServiceId() != 0x71) {
            final Exception error = new CommunicationException(
                    CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER
            );
            parent.callback.onFailure(error);
            return;
        }

        parent.ecu.supported = true;
        parent.callback.onSuccess(true);
    }
}
