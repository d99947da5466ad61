/*
 * Handles the answer to the diagnostic start request sent by DiagnosticStartTask.
 */
package ecu;

import adapter.Adapter;
import protocol.AckResponse;

class DiagnosticStartHandler implements Adapter.MessageCallback{
    final DiagnosticStartTask parent;

    DiagnosticStartHandler(DiagnosticStartTask startTask) {
        parent = startTask;
    }

    @Override
    public void onFailure(Exception e) {
        parent.callback.onFailure(e);
    }

    @Override
    public void onResponse(AckResponse response) {
        // Any response, negative ones included, leads to a delayed reset; only a transport failure
        // stops the sequence here.
        parent.ecu.resetEcuWithDelay(parent.callback);
    }
}
