package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.BaseEcu;

class ThirdProbeBranchB implements Adapter.MessageCallback {
    final BaseEcu.VoidCallback callback;
    final ThirdProbeHandler handler;

    ThirdProbeBranchB(ThirdProbeHandler handler, BaseEcu.VoidCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onError(Exception e) {
        callback.onFailure();
    }

    @Override
    public void onResponse(AckResponse res) {
        if (res.getServiceId() != 0x50) {
            callback.onFailure();
            return;
        }

        Request request = new Request((byte) 0x2A, new byte[]{0x2E, 0x40, 0x00, 0x00});
        handler.connection.sendWithProtocol(request, new ThirdProbeBranchBReply(this));
    }
}
