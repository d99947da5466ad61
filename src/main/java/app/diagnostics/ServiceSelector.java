package app.diagnostics;

import adapter.Adapter;
import ecu.BaseEcu;
import ecu.EcuVariant;

public abstract class ServiceSelector extends BaseSession {

    public static ServiceSelector create(Adapter adapter, EcuVariant variant) {
        // Address index
        if (variant.getAddressIndex().equals("")
            || variant.getAddressIndex().equals("")
            || variant.getAddressIndex().equals("")) {
            return new FirstProbeHandler(adapter);
        }

        if (variant.getAddressIndex().equals("")) {
            return new SessionFlowOne(adapter);
        }

        if (variant.getAddressIndex().equals("")
            || variant.getAddressIndex().equals("")
            || variant.getAddressIndex().equals("")) {
            return new SessionFlowTwo(adapter);
        }

        if (variant.getAddressIndex().equals("")) {
            return new SecondProbeHandler(adapter);
        }

        // Address index
        if (variant.getAddressIndex().equals("")) {
            return new ThirdProbeHandler(adapter);
        }

        if (variant.getAddressIndex().equals("")) {
            return new StatusCheckHandler(adapter);
        }

        if (variant.getAddressIndex().equals("")) {
            return new AckCheckHandler(adapter);
        }

        return new IdleModeService(adapter);
    }

    public ServiceSelector(Adapter adapter) {
        super(adapter);
    }

    public abstract void start(BaseEcu.VoidCallback listener);

    public abstract void stop(BaseEcu.VoidCallback listener);
}
