/*
 * Ends the session chain: whether the close request fails or gets any answer, the collected
 * details are reported as success.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;

class SessionCloseHandler implements Adapter.MessageCallback {
    final SessionStartCallback parent;

    SessionCloseHandler(SessionStartCallback startCallback) {
        parent = startCallback;
    }

    @Override
    public void onFailure(Exception e) {
        parent.parent.callback.onSuccess(parent.parent.details);
    }

    @Override
    public void onResponse(AckResponse response) {
        parent.parent.callback.onSuccess(parent.parent.details);
    }
}
