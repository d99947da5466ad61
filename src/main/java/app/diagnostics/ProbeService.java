/*
 * Base class for single-value probes that report one integer through ByteListener. The factory
 * picks a concrete reader from the variant's address index. Unknown variants get EmptyProbe, so it
 * never returns null.
 */
package app.diagnostics;

import adapter.Adapter;
import ecu.EcuVariant;

public abstract class ProbeService extends BaseSession {

    public interface ByteListener {
        void onSuccess(int value);
        void onFailure(Exception error);
    }

    /**
     * The return type is BaseSession, so callers must cast the result to ProbeService before
     * calling execute.
     */
    public static BaseSession create(Adapter adapter, EcuVariant variant) {
        // Address index
        if (variant.getAddressIndex().equals("40 0F2C10")) {
            return new VersionReader(adapter);
        }

        if (variant.getAddressIndex().equals("40 0F2C30")
                || variant.getAddressIndex().equals("40 0F2C40")) {
            return new VariantCodeReader(adapter);
        }

        if (variant.getAddressIndex().equals("40 0F2C50")) {
            return new ModuleIdentityReader(adapter);
        }

        return new EmptyProbe(adapter);
    }

    public ProbeService(Adapter adapter) {
        super(adapter);
    }

    public abstract void execute(ByteListener listener);
}
