/*
 * Chooses the session handler for a variant by comparing its address index against fixed strings,
 * in the order written. Unmatched variants get IdleModeService, so create never returns null.
 * Subclasses implement start and stop, each reporting through a BaseEcu.VoidCallback.
 */
package app.diagnostics;

import adapter.Adapter;
import ecu.BaseEcu;
import ecu.EcuVariant;

public abstract class ServiceSelector extends BaseSession {

    /**
     * Each test compares against one literal string. Several strings can map to one handler, and
     * the first matching branch wins.
     */
    public static ServiceSelector create(Adapter adapter, EcuVariant variant) {
        // Address index
        if (variant.getAddressIndex().equals("29 0F0E10")
            || variant.getAddressIndex().equals("29 0F0E20")
            || variant.getAddressIndex().equals("29 0F0E30")) {
            return new FirstProbeHandler(adapter);
        }

        if (variant.getAddressIndex().equals("29 0F0F10")) {
            return new SessionFlowOne(adapter);
        }

        if (variant.getAddressIndex().equals("29 0F0F20")
            || variant.getAddressIndex().equals("29 0F0F30")
            || variant.getAddressIndex().equals("29 0F0F40")) {
            return new SessionFlowTwo(adapter);
        }

        if (variant.getAddressIndex().equals("2A 0F1010")) {
            return new SecondProbeHandler(adapter);
        }

        // Address index
        if (variant.getAddressIndex().equals("2A 0F1020")) {
            return new ThirdProbeHandler(adapter);
        }

        if (variant.getAddressIndex().equals("2A ---- 0B60")) {
            return new StatusCheckHandler(adapter);
        }

        if (variant.getAddressIndex().equals("2A ---- 0B85")) {
            return new AckCheckHandler(adapter);
        }

        // Without this default, unknown variants would receive null. Here they get a handler whose
        // calls simply succeed.
        return new IdleModeService(adapter);
    }

    public ServiceSelector(Adapter adapter) {
        super(adapter);
    }

    public abstract void start(BaseEcu.VoidCallback listener);

    public abstract void stop(BaseEcu.VoidCallback listener);
}
