package app.diagnostics;

import adapter.Adapter;
import android.os.Handler;
import protocol.AckResponse;

class FirstProbeBranchAReply implements Adapter.MessageCallback {
    final FirstProbeBranchA branch;

    FirstProbeBranchAReply(FirstProbeBranchA branch) {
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

        new Handler().postDelayed(new FirstProbeBranchADelay(this), 5 * 1000);
    }
}
