/*
 * Stores the probed transmission type in the shared details, then sends payload 10 01 with first
 * argument 0x40 and lets SessionCloseHandler report the details.
 */
package ecu;

import app.diagnostics.ProbeService;
import protocol.Request;

class SessionStartCallback implements ProbeService.ByteListener {
    final SessionOpenTask parent;

    SessionStartCallback(SessionOpenTask openTask) {
        parent = openTask;
    }

    @Override
    public void onFailure(Exception e) {
        // A probe failure still reports success with the details unchanged, unless the adapter is
        // enabled.
        if (!parent.ecu.getEnabled()) {
            parent.callback.onSuccess(parent.details);
        }
    }

    @Override
    public void onSuccess(int value) {

        // While the adapter is enabled, the value is discarded and the callback is not called.
        if (parent.ecu.getEnabled()) {
            return;
        }

        parent.details.setTransmissionType(value);

        Request closeSessionCommand = new Request(
            (byte) 0x40,
            new byte[]{0x10, 0x01}
        );

        parent.ecu.connection.sendWithProtocol(closeSessionCommand, new SessionCloseHandler(this));
    }
}
