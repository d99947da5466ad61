package ecu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.diagnostics.ClutchValuesReader;
import app.diagnostics.RequestRouter;

// Records what the vehicle interface's calls report, in order: "ok", "failed", the failure's exception
// ("cancelled" for a paused reading) or the reported value (clutch values as one list of pressures and times)
public class Answers implements BaseEcu.VoidCallback, BaseEcu.CompletionCallback, BaseEcu.StepCallback,
        BaseEcu.ErrorCallback, BaseEcu.ActionCallback, BaseEcu.DoneCallback, BaseEcu.SimpleCallback, BaseEcu.IdentifyCallback,
        BaseEcu.FlagCallback, BaseEcu.BooleanCallback, BaseEcu.BooleanResultCallback, BaseEcu.ReadBooleanCallback,
        BaseEcu.StateCallback, BaseEcu.AddressCallback, BaseEcu.ProgressCallback, BaseEcu.ResultsCallback,
        BaseEcu.ScanStepListener, BaseEcu.TransmissionIdCallback, RequestRouter.ResultListener,
        RequestRouter.StatusListener, ClutchValuesReader.ClutchListener {
    public final List<Object> seen = new ArrayList<>();

    // The next report, waiting for the simulated car's answers
    public Object next() throws InterruptedException {
        return SimCar.next(seen);
    }

    @Override public void onSuccess() { seen.add("ok"); }
    @Override public void onFailure() { seen.add("failed"); }
    @Override public void onFailure(Exception exception) { seen.add(exception == null ? "failed" : exception); }
    @Override public void onError(Exception exception) { onFailure(exception); }
    @Override public void onCancelled() { seen.add("cancelled"); }
    @Override public void onSuccess(Boolean result) { seen.add(result); }
    @Override public void onSuccess(BaseEcu.ConnectionType state) { seen.add(state); }
    @Override public void onSuccess(EcuStatus result) { seen.add(result); }
    @Override public void onSuccess(ArrayList values) { seen.add(values); }
    @Override public void onResults(ArrayList entries) { seen.add(entries); }
    @Override public void onComplete() { seen.add("complete"); }
    @Override public void onProgress(int value) { seen.add(value); }
    @Override public void onSuccess(ArrayList pressure, ArrayList time) { seen.add(Arrays.asList(pressure, time)); }
}
