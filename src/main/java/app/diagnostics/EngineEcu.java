package app.diagnostics;

import ecu.BaseEcu;

import java.util.ArrayList;

// The engine ECU's sensor value reader as BmwEcuAdapter calls it: a ReaderStrategy
public interface EngineEcu {

    static EngineEcu create(BaseEcu ecu) {
        return ReaderStrategy.create(ecu);
    }

    void setPaused(Boolean paused);

    void readList(ArrayList sensors, BaseEcu.ResultsCallback callback);
}
