package app.diagnostics;

import adapter.Adapter;
import android.os.Handler;
import protocol.AckResponse;

class ThirdProbeBranchAReply implements Adapter.MessageCallback {
    final ThirdProbeBranchA branch;

    ThirdProbeBranchAReply(ThirdProbeBranchA branch) {
        this.branch = branch;
    }

    @Override
    public void onError(Exception e) {
        branch.handler.finishProbe(branch.callback, false);
    }

    @Override
    public void onResponse(AckResponse res) {
        if (res.getServiceId() != 0x71) {
            branch.handler.finishProbe(branch.callback, false);
            return;
        }

        new Handler().postDelayed(new ThirdProbeBranchADelay(this), 5 * 1000);
    }
}
