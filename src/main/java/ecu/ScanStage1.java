package ecu;

import java.util.ArrayList;

class ScanStage1 implements ErrorCodes.ResultListener {
    final EcuSession session;
    final ArrayList results;
    final ErrorCodes.ProgressSink sink;

    ScanStage1(EcuSession session, ArrayList results, ErrorCodes.ProgressSink sink) {
        this.session = session;
        this.results = results;
        this.sink = sink;
    }

    @Override
    public void onLoaded(ArrayList entries) {
        if (this.session.getLocked()) {
            return;
        }

        this.results.addAll(entries);
        this.sink.setProgress(25);
        this.session.readVehicleIds((byte) 41, new ScanStage2(this));
    }
}
