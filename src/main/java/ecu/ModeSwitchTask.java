/*
 * Handles the answer to a mode switch request. Service identifier 0x6E means success: it sets the
 * adapter's supported flag and reports true. A transport failure does not reach the callback
 * directly; instead it triggers one retry with a different request through ModeConfirmHandler,
 * whose own outcome then ends the attempt.
 */
package ecu;

import adapter.Adapter;
import io.raldelor.bimmerlink.exceptions.ASDException;
import io.raldelor.bimmerlink.exceptions.CommunicationException;
import protocol.AckResponse;
import protocol.Request;

class ModeSwitchTask implements Adapter.MessageCallback {

    final BmwEcuAdapter ecu;
    final BaseEcu.BooleanResultCallback callback;

    ModeSwitchTask(BmwEcuAdapter bmwEcu, BaseEcu.BooleanResultCallback booleanCallback) {
        this.ecu = bmwEcu;
        this.callback = booleanCallback;
    }

    @Override
    public void onFailure(Exception e) {
        // On failure, retry with a different request.
        Request request = new Request(
                (byte) 0x37,
                new byte[]{0x31, 0x01, 0x30, 0x00, 0x01}
        );
        ecu.connection.sendWithProtocol(request, new ModeConfirmHandler(this));
    }

    @Override
    public void onResponse(AckResponse response) {
        // Negative code 0x22 becomes an ASDException; other negative codes fall through to the
        // identifier check.
        if (response.isNegative() && response.getErrorCode() == 0x22) {
            final Exception error = new ASDException(
                    ASDException.Reason.ASD_CONDITIONS_NOT_CORRECT
            );
            callback.onFailure(error);
            return;
        }

        if (response.getServiceId() != 0x6E) {
            final Exception error = new CommunicationException(
                    CommunicationException.Reason.UNEXPECTED_SERVICE_IDENTIFIER
            );
            callback.onFailure(error);
            return;
        }

        // supported is set before the callback, so code run from onSuccess already sees it.
        ecu.supported = true;
        callback.onSuccess(true);
    }
}
