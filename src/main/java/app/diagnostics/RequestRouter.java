/*
 * Base class for light-module sessions: execute returns a list of values, and run applies one
 * LightItem and reports status. The factory maps five address-index groups to concrete
 * controllers. It returns null for any other variant, so callers must check the result.
 */
package app.diagnostics;

import adapter.Adapter;
import ecu.EcuVariant;
import ecu.LightItem;

import java.util.ArrayList;

public abstract class RequestRouter extends BaseSession {

    public interface ResultListener {
        void onSuccess(ArrayList values);
        void onFailure();
    }

    public interface StatusListener {
        void onSuccess();
        void onFailure();
    }

    public static RequestRouter create(Adapter adapter, EcuVariant variant) {
        if (variant.getAddressIndex().equals("40 0F2C10")) {
            return new LightModuleControl(adapter);
        }

        if (variant.getAddressIndex().equals("40 0F2C20")) {
            return new RearLightsModule(adapter);
        }

        if (variant.getAddressIndex().equals("72 ---- 0C10")) {
            return new ExteriorLightControl(adapter);
        }

        if (variant.getAddressIndex().equals("72 ---- 0C20")
                || variant.getAddressIndex().equals("72 ---- 0C30")) {
            return new ReducedLightControl(adapter);
        }

        if (variant.getAddressIndex().equals("72 ---- 0C40")) {
            return new FrontLightsModule(adapter);
        }

        return null;
    }

    public RequestRouter(Adapter adapter) {
        super(adapter);
    }

    public abstract void execute(ResultListener listener);

    public abstract void run(LightItem item, StatusListener listener);
}
