package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.BaseEcu;

class SecondProbeBranchA implements Adapter.MessageCallback {
    final BaseEcu.VoidCallback callback;
    final SecondProbeHandler handler;

    SecondProbeBranchA(SecondProbeHandler handler, BaseEcu.VoidCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onError(Exception e) {
        handler.finishProbe(callback, false);
    }

    @Override
    public void onResponse(AckResponse res) {
        if (res.getServiceId() != 0x50) {
            handler.finishProbe(callback, false);
            return;
        }

        Request request = new Request((byte) 0x2a, new byte[]{0x2E, 0x40, 0x00, 0x01});
        handler.connection.sendWithProtocol(request, new SecondProbeBranchAReply(this));
    }
}
