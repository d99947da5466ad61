/*
 * Second stage: appends its entries to stage one's list, reports 50 and requests code 96 for stage
 * three.
 */
package ecu;

import java.util.ArrayList;

class ScanStage2 implements BaseEcu.ServiceItemsCallback {
    final ScanStage1 parent;

    ScanStage2(ScanStage1 parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(ArrayList entries) {
        // Returning here stops the chain silently, the same way as in stage one.
        if (this.parent.session.getLocked()) {
            return;
        }

        this.parent.results.addAll(entries);
        this.parent.sink.onProgress(50);
        this.parent.session.readServiceItems((byte) 96, new ScanStage3(this));
    }
}
