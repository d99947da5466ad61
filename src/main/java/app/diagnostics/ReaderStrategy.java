package app.diagnostics;

import ecu.BaseEcu;
import ecu.SensorValue;

import java.util.ArrayList;

public abstract class ReaderStrategy {

    public interface Callback {

        void onError(Exception exception);

        void onSuccess();
    }

    public static ReaderStrategy create(BaseEcu connection) {
        if (connection.getEcuDescription().isIndexed()) {
            return new IndexedReader(connection);
        }

        if (!connection.getEngineEcuId().getIdentifier().equals("") &&
                !connection.getEngineEcuId().getIdentifier().equals("") &&
                !connection.getEngineEcuId().getIdentifier().equals("") &&
                !connection.getEngineEcuId().getIdentifier().equals("") &&
                !connection.getEngineEcuId().getIdentifier().equals("")) {
            if (connection.getEngineEcuId().isBlockMode()) {
                return new BlockReader(connection);
            }

            return new SimpleReader(connection);
        }

        return new SecurityUnlockHandler(connection);
    }

    public abstract void verify(Callback callback);

    public abstract void read(ArrayList<SensorValue> sensors, BaseEcu.ResultsCallback callback);

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    private Boolean cancelled;

}
