/*
 * Base for the sensor readers: create picks the reader for an ECU, and this class holds the cancel
 * flag that every reader checks between asynchronous steps. Pausing through EngineEcu sets that
 * flag, and each read clears it again.
 */
package app.diagnostics;

import ecu.BaseEcu;
import ecu.SensorValue;

import java.util.ArrayList;

public abstract class ReaderStrategy implements EngineEcu {

    public interface Callback {

        void onError(Exception exception);

        /**
         * Defaults to onError, so implementers need only one failure handler.
         */
        default void onFailure(Exception exception) {
            onError(exception);
        }

        void onSuccess();
    }

    /**
     * An indexed description wins first. Otherwise the five listed address indexes get
     * SecurityUnlockHandler, and every other ECU gets BlockReader or SimpleReader depending on
     * block mode.
     */
    public static ReaderStrategy create(BaseEcu connection) {
        if (connection.getEcuDescription().isIndexed()) {
            return new IndexedReader(connection);
        }

        if (!connection.getEngineEcuId().getAddressIndex().equals("12 ---- 0F26") &&
                !connection.getEngineEcuId().getAddressIndex().equals("12 ---- 0F27") &&
                !connection.getEngineEcuId().getAddressIndex().equals("12 ---- 0F28") &&
                !connection.getEngineEcuId().getAddressIndex().equals("12 ---- 0F29") &&
                !connection.getEngineEcuId().getAddressIndex().equals("12 ---- 0F2A")) {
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

    @Override
    public void setPaused(Boolean paused) {
        setCancelled(paused);
    }

    @Override
    public void readList(ArrayList sensors, BaseEcu.ResultsCallback callback) {
        read(sensors, callback);
    }

    private Boolean cancelled;

}
