package app.diagnostics;

import adapter.Adapter;
import android.os.Handler;
import protocol.AckResponse;

class SecondProbeBranchAReply implements Adapter.MessageCallback {
    final SecondProbeBranchA branch;

    SecondProbeBranchAReply(SecondProbeBranchA branch) {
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

        new Handler().postDelayed(new SecondProbeBranchADelay(this), 5 * 1000);
    }
}
