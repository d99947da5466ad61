package app.diagnostics;

import adapter.Adapter;
import android.os.Handler;
import protocol.AckResponse;

class ThirdProbeBranchBReply implements Adapter.MessageCallback {
    final ThirdProbeBranchB branch;

    ThirdProbeBranchBReply(ThirdProbeBranchB branch) {
        this.branch = branch;
    }

    @Override
    public void onError(Exception e) {
        branch.handler.finishProbe(branch.callback, false);
    }

    @Override
    public void onResponse(AckResponse res) {
        if (res.getServiceId() != 0x6E) {
            branch.handler.finishProbe(branch.callback, false);
            return;
        }

        new Handler().postDelayed(new ThirdProbeBranchBDelay(this), 5 * 1000);
    }
}
