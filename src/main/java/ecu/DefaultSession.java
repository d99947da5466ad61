/*
 * Adapter variant that reports no keep-alive need and never reads lights.
 */
package ecu;

import adapter.Adapter;
import app.diagnostics.RequestRouter;

public class DefaultSession extends BmwEcuAdapter {

    public DefaultSession(Adapter connection) {
        super(connection);
    }

    @Override
    public Boolean requiresKeepAlive() {
        return Boolean.FALSE;
    }

    @Override
    public void readLights(RequestRouter.ResultListener resultListener) {
        // Always reports failure without sending anything, so callers get no light data from this
        // variant.
        resultListener.onFailure();
    }
}
