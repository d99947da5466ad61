package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;

class ThirdProbeBranchBVerify implements Adapter.MessageCallback {
    final ThirdProbeBranchBDelay delay;

    ThirdProbeBranchBVerify(ThirdProbeBranchBDelay delay) {
        this.delay = delay;
    }

    @Override
    public void onError(Exception e) {
        delay.reply.branch.handler.finishProbe(delay.reply.branch.callback, false);
    }

    @Override
    public void onResponse(AckResponse res) {
        if (res.getServiceId() != 0x62) {
            delay.reply.branch.handler.finishProbe(delay.reply.branch.callback, false);
            return;
        }

        // Check status
        byte readiness = res.getData()[3];
        if (readiness != 0x00) {
            delay.reply.branch.handler.finishProbe(delay.reply.branch.callback, false);
            return;
        }

        delay.reply.branch.handler.finishProbe(delay.reply.branch.callback, true);
    }
}
