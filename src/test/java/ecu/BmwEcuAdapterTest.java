package ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import protocols.CanProtocol;

// A UDS car (F series) on the simulator: the gateway lists DME and DSC; the DME has two faults, an info memory
// entry and a permanent fault; the DSC's fault memory is empty and its mirror memory holds one code
@RunWith(RobolectricTestRunner.class)
public class BmwEcuAdapterTest {
    private BmwEcuAdapter ecu;

    @Before
    public void connect() {
        Sim.connect("WBA3B1C50DF000001", new CanProtocol());
        ecu = new BmwEcuAdapter(App.getInstance().getAdapter());
    }

    private static ArrayList<String> indexes(ArrayList<EcuVariant> units) {
        ArrayList<String> indexes = new ArrayList<>();
        for (EcuVariant unit : units) {
            indexes.add(unit.getAddressIndex());
        }
        return indexes;
    }

    @Test
    public void scanAsksTheUnitsTheGatewayListsOrAllVariantsWhenExtendedAndStopsWhenCancelled() {
        ArrayList<Integer> progress = new ArrayList<>();
        assertEquals(Arrays.asList("12 0F2210", "29 0F0E10"), indexes(Sim.scan(ecu, progress)));
        assertEquals(Arrays.asList(0, 50), progress);

        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("extended_scan", true).commit();
        assertTrue(indexes(Sim.scan(ecu, new ArrayList<>())).containsAll(Arrays.asList("12 0F2210", "18 0F0A50", "29 0F0E10")));

        AtomicReference<ArrayList> found = new AtomicReference<>();
        ecu.startScan(new BaseEcu.ScanListener() {
            @Override public void onSuccess(ArrayList addresses) { found.set(addresses); }
            @Override public void onProgress(int percent) { }
        });
        ecu.cancelScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(found.get());
    }

    @Test
    public void eachMemoryTypeListsTheUnitsCodesWithTheTextsOfTheirDescription() {
        ArrayList<EcuVariant> units = Sim.scan(ecu, new ArrayList<>());

        ArrayList<EcuDetails> faults = Sim.faults(ecu, BaseEcu.ERROR_MEMORY, units);
        assertEquals("MEV17.2", Sim.group(faults, 0x12).getVariant().getDisplayName());
        assertEquals("[0x120308: Intake manifold pressure sensor: signal implausible, 0x1B2001: null]", Sim.codes(Sim.group(faults, 0x12)));
        assertEquals("[]", Sim.codes(Sim.group(faults, 0x29)));

        // info memory codes take their texts from the info texts; mirror memory answers with or without the mask byte
        assertEquals("[0x930C05: Engine start: starter switched off early]", Sim.codes(Sim.group(Sim.faults(ecu, BaseEcu.INFO_MEMORY, units), 0x12)));
        ArrayList<EcuDetails> permanent = Sim.faults(ecu, BaseEcu.PERMANENT_ERRORS, units);
        assertEquals("[0x120308: Intake manifold pressure sensor: signal implausible]", Sim.codes(Sim.group(permanent, 0x12)));
        assertEquals("[0x5E3021: null]", Sim.codes(Sim.group(permanent, 0x29)));
    }

    @Test
    public void codeDetailsGiveStatusBitsAndTheMileageOfTheSnapshot() {
        EcuDetails dme = Sim.group(Sim.faults(ecu, BaseEcu.ERROR_MEMORY, Sim.scan(ecu, new ArrayList<>())), 0x12);
        FaultStatus status = Sim.details(ecu, dme, 0);

        assertTrue(status instanceof ExtendedFaultStatus);
        assertFalse(status.isActive());
        assertTrue(status.isConfirmed());
        assertEquals(App.getInstance().getString(R.string.error_not_present_but_stored), status.getStatusText(App.getInstance()));
        assertEquals(15000, status.getCode());
    }

    @Test
    public void clearingReadsEachMemoryAgainAndEmptiesOnlyTheUnitsFoundEmpty() {
        ArrayList<EcuDetails> faults = Sim.faults(ecu, BaseEcu.ERROR_MEMORY, Sim.scan(ecu, new ArrayList<>()));
        // the simulator answers each request the same way: let the DSC show a code read before it was cleared, the DME
        // one code fewer than it has
        Sim.group(faults, 0x29).getEntries().add(new ParameterEntry());
        Sim.group(faults, 0x12).getEntries().remove(1);

        assertEquals("done", Sim.clear(ecu, BaseEcu.ERROR_MEMORY, faults));
        assertEquals(0, Sim.group(faults, 0x29).getEntries().size());
        // the simulated DME reports its faults again at once
        assertEquals("[0x120308: Intake manifold pressure sensor: signal implausible, 0x1B2001: null]", Sim.codes(Sim.group(faults, 0x12)));
        assertEquals("failed", Sim.clear(ecu, BaseEcu.PERMANENT_ERRORS, faults));

        assertEquals("cleared", Sim.clearUnit(ecu, 0x29, BaseEcu.ERROR_MEMORY));
        assertEquals("failed: null", Sim.clearUnit(ecu, 0x12, BaseEcu.ERROR_MEMORY));
        assertEquals("failed: Invalid error memory type", Sim.clearUnit(ecu, 0x29, BaseEcu.PERMANENT_ERRORS));
    }
}
