package ecu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import cache.EcuCache;
import io.raldelor.bimmerlink.App;
import protocols.ProtocolProvider;

// The "sim" adapter as the connect screen leaves it for a car on the given bus (a fresh address cache for its VIN),
// and the calls the fault memory screens make, run until their answers arrive
class Sim {
    static void connect(String vin, ProtocolProvider protocol) {
        EcuCache.setVin("");
        EcuCache.setVin(vin);
        App.getInstance().setAdapterTypeName("sim");
        App.getInstance().getAdapter().protocol = protocol;
    }

    // Turns the main looper (adapter answers, description loading) until the reference is set
    static <T> T await(AtomicReference<T> result) {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer", result.get() != null);
        return result.get();
    }

    static ArrayList<EcuVariant> scan(BaseEcu ecu, ArrayList<Integer> progress) {
        AtomicReference<ArrayList> found = new AtomicReference<>();
        ecu.startScan(new BaseEcu.ScanListener() {
            @Override public void onSuccess(ArrayList addresses) { found.set(addresses); }
            @Override public void onProgress(int percent) { progress.add(percent); }
        });
        return await(found);
    }

    static ArrayList<EcuDetails> faults(BaseEcu ecu, int type, ArrayList<EcuVariant> units) {
        AtomicReference<ArrayList> groups = new AtomicReference<>();
        ecu.readErrorMemories(type, units, new BaseEcu.ScanProgressListener() {
            @Override public void onProgress(int percent, int index, int total, int count) { }
            @Override public void onComplete(ArrayList entries) { groups.set(entries); }
        });
        return await(groups);
    }

    static EcuDetails group(ArrayList<EcuDetails> groups, int address) {
        for (EcuDetails group : groups) {
            if (group.getIndex() == address) {
                return group;
            }
        }
        throw new AssertionError("no group for " + address);
    }

    // "code: text" of each entry (text null where the description has none)
    static String codes(EcuDetails group) {
        ArrayList<String> codes = new ArrayList<>();
        for (Object entry : group.getEntries()) {
            codes.add(((ParameterEntry) entry).getValue() + ": " + ((ParameterEntry) entry).getDetailName());
        }
        return codes.toString();
    }

    static FaultStatus details(BaseEcu ecu, EcuDetails group, int entry) {
        AtomicReference<Object> status = new AtomicReference<>();
        ecu.readEcuData((ParameterEntry) group.getEntries().get(entry), group, new BaseEcu.ReadEcuCallback() {
            @Override public void onSuccess(FaultStatus result) { status.set(result); }
            @Override public void onFailure() { status.set("failed"); }
        });
        return (FaultStatus) await(status);
    }

    static String clear(BaseEcu ecu, int type, ArrayList<EcuDetails> groups) {
        AtomicReference<String> result = new AtomicReference<>();
        ecu.clearErrorMemories(type, groups, new BaseEcu.ScanStatusListener() {
            @Override public void onSuccess() { result.set("done"); }
            @Override public void onFailure() { result.set("failed"); }
            @Override public void onProgress(int value) { }
        });
        return await(result);
    }

    // Clears one unit's memory of the type: "cleared" when the memory read again is empty
    static String clearUnit(BaseEcu ecu, int address, int type) {
        AtomicReference<String> result = new AtomicReference<>();
        ecu.clearErrorMemory((byte) address, type, new BaseEcu.EventCallback() {
            @Override public void onSuccess() { result.set("cleared"); }
            @Override public void onFailure(Exception exception) { result.set("failed: " + exception.getMessage()); }
        });
        return await(result);
    }
}
