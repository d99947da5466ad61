/*
 * Fallback selector whose start and stop report success immediately without sending anything to
 * the adapter.
 */
package app.diagnostics;

import adapter.Adapter;
import ecu.BaseEcu;

public class IdleModeService extends ServiceSelector {

    public IdleModeService(Adapter adapter) {
        super(adapter);
    }

    @Override
    public void start(final BaseEcu.VoidCallback listener) {
        listener.onSuccess();
    }

    @Override
    public void stop(final BaseEcu.VoidCallback listener) {
        listener.onSuccess();
    }
}
