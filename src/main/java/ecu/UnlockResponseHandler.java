/*
 * Interprets the answer to the unlock request. Error code 0x22 on a negative response becomes an
 * ASDException, any identifier other than 0x6E becomes a CommunicationException, and 0x6E reports
 * success.
 */
package ecu;

import adapter.Adapter;
import io.raldelor.bimmerlink.exceptions.ASDException;
import io.raldelor.bimmerlink.exceptions.CommunicationException;
import protocol.AckResponse;

class UnlockResponseHandler implements Adapter.MessageCallback {
    final UnlockTask parent;

    UnlockResponseHandler(UnlockTask unlockTask) {
        parent = unlockTask;
    }

    @Override
    public void onFailure(Exception e) {
        // No error is reported on a transport failure; the same callback is handed to runRoutine
        // instead.
        parent.ecu.runRoutine(parent.callback);
    }

    @Override
    public void onResponse(AckResponse response) {
        // Negative responses with other error codes fall through to the identifier check.
        if (response.isNegative() && response.getErrorCode() == 0x22) {
            final Exception error = new ASDException(
                    ASDException.Reason.ASD_CONDITIONS_NOT_CORRECT
            );
            parent.callback.onFailure(error);
            return;
        }

        if (response.getServiceId() != 0x6E) {
            final Exception error = new CommunicationException(
                    CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER
            );
            parent.callback.onFailure(error);
            return;
        }

        parent.callback.onSuccess();
    }
}
