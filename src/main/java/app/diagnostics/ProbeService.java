package app.diagnostics;

import adapter.Adapter;
import ecu.EcuVariant;

public abstract class ProbeService extends BaseSession {

    public interface ByteListener {
        void onSuccess(int value);
        void onFailure(Exception error);
    }

    public static BaseSession create(Adapter adapter, EcuVariant variant) {
        // Address index
        if (variant.getAddressIndex().equals("")) {
            return new VersionReader(adapter);
        }

        if (variant.getAddressIndex().equals("")
                || variant.getAddressIndex().equals("")) {
            return new VariantCodeReader(adapter);
        }

        if (variant.getAddressIndex().equals("")) {
            return new ModuleIdentityReader(adapter);
        }

        return new EmptyProbe(adapter);
    }

    public ProbeService(Adapter adapter) {
        super(adapter);
    }

    public abstract void execute(ByteListener listener);
}
