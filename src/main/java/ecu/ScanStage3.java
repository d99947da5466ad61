/*
 * Third stage: reaches the shared session, list and listener two parents up, appends its entries,
 * reports 75 and requests code 120 for the final stage.
 */
package ecu;

import java.util.ArrayList;

class ScanStage3 implements BaseEcu.ServiceItemsCallback {
    final ScanStage2 parent;

    ScanStage3(ScanStage2 parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(ArrayList entries) {
        if (this.parent.parent.session.getLocked()) {
            return;
        }

        this.parent.parent.results.addAll(entries);
        this.parent.parent.sink.onProgress(75);
        this.parent.parent.session.readServiceItems((byte) 120, new ScanStage4(this));
    }
}
