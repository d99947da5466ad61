/*
 * First of four chained callbacks that read service items one after another; each stage adds its
 * entries to a shared results list, reports progress in quarters and starts the next read with the
 * next stage as its callback.
 */
package ecu;

import java.util.ArrayList;

class ScanStage1 implements BaseEcu.ServiceItemsCallback {
    final EcuSession session;
    final ArrayList results;
    final BaseEcu.ScanStepListener sink;

    ScanStage1(EcuSession session, ArrayList results, BaseEcu.ScanStepListener sink) {
        this.session = session;
        this.results = results;
        this.sink = sink;
    }

    @Override
    public void onSuccess(ArrayList entries) {
        // A locked session ends the chain here, with no further listener call.
        if (this.session.getLocked()) {
            return;
        }

        this.results.addAll(entries);
        this.sink.onProgress(25);
        // Starts the read with code 41 and hands its reply to stage two.
        this.session.readServiceItems((byte) 41, new ScanStage2(this));
    }
}
