package ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import protocols.KlineProtocol;

// A KWP 2000 car (E series) on the simulator's K-line: the KOMBI has two faults and service data, the IHKA's
// fault memory is empty
@RunWith(RobolectricTestRunner.class)
public class EcuSessionTest {
    private EcuSession ecu;

    @Before
    public void connect() {
        Sim.connect("WBAPH71000A000001", new KlineProtocol());
        ecu = new EcuSession(App.getInstance().getAdapter());
    }

    @Test
    public void scanAsksAllKwpVariantsAndReadsTheFaultMemoryWithTexts() {
        // a UDS car's address list asked for earlier in this run
        EcuIdentifier.addressesFor(true);

        ArrayList<Integer> progress = new ArrayList<>();
        ArrayList<EcuVariant> units = Sim.scan(ecu, progress);
        ArrayList<String> indexes = new ArrayList<>();
        for (EcuVariant unit : units) {
            indexes.add(unit.getAddressIndex());
        }
        // the identification matches the variant in any of its index forms
        assertTrue(indexes.containsAll(Arrays.asList("60 .A1. 0694", "78 ---- 0A21")));
        assertEquals(0, (int) progress.get(0));

        ArrayList<EcuDetails> faults = Sim.faults(ecu, BaseEcu.ERROR_MEMORY, units);
        assertEquals("KOMBI", Sim.group(faults, 0x60).getVariant().getDisplayName());
        assertEquals("[0x9C8E: Fuel level sensor left: no signal, 0xA0B4: Outside temperature sensor: short circuit to ground]",
                Sim.codes(Sim.group(faults, 0x60)));
        assertEquals("[]", Sim.codes(Sim.group(faults, 0x78)));
        // KWP units have no info memory
        assertEquals("[]", Sim.codes(Sim.group(Sim.faults(ecu, BaseEcu.INFO_MEMORY, units), 0x60)));
    }

    @Test
    public void codeDetailsGiveSymptomAndStatus() {
        EcuDetails kombi = Sim.group(Sim.faults(ecu, BaseEcu.ERROR_MEMORY, Sim.scan(ecu, new ArrayList<>())), 0x60);
        FaultStatus status = Sim.details(ecu, kombi, 0);

        assertTrue(status.isActive());
        assertTrue(status.isConfirmed());
        assertEquals(App.getInstance().getString(R.string.symptom_no_signal), status.getSymptomText(App.getInstance()));
        assertEquals(App.getInstance().getString(R.string.error_present_and_stored), status.getStatusText(App.getInstance()));
    }

    @Test
    public void clearingReadsEachMemoryAgainAndEmptiesOnlyTheUnitsFoundEmpty() {
        ArrayList<EcuDetails> faults = Sim.faults(ecu, BaseEcu.ERROR_MEMORY, Sim.scan(ecu, new ArrayList<>()));
        // the simulator answers each request the same way: let the IHKA show a code read before it was cleared
        Sim.group(faults, 0x78).getEntries().add(new ParameterEntry());

        assertEquals("done", Sim.clear(ecu, BaseEcu.ERROR_MEMORY, faults));
        assertEquals(0, Sim.group(faults, 0x78).getEntries().size());
        assertEquals(2, Sim.group(faults, 0x60).getEntries().size());

        assertEquals("cleared", Sim.clearUnit(ecu, 0x78, BaseEcu.ERROR_MEMORY));
        assertEquals("failed: null", Sim.clearUnit(ecu, 0x60, BaseEcu.ERROR_MEMORY));
        assertEquals("failed: Error memory type not supported", Sim.clearUnit(ecu, 0x78, BaseEcu.INFO_MEMORY));
    }

    @Test
    public void stagedScanReportsItsStagesAndTheServiceItemsOfTheUnits() {
        ArrayList<Integer> progress = new ArrayList<>();
        AtomicReference<ArrayList> items = new AtomicReference<>();
        ecu.readAllServiceItems(new BaseEcu.ScanStepListener() {
            @Override public void onResults(ArrayList results) { items.set(results); }
            @Override public void onComplete() { items.set(new ArrayList()); }
            @Override public void onProgress(int value) { progress.add(value); }
        });
        Sim.await(items);

        assertEquals(Arrays.asList(25, 50, 75, 100), progress);
        ArrayList<String> read = new ArrayList<>();
        for (Object object : items.get()) {
            ServiceItem item = (ServiceItem) object;
            read.add(String.format("%02X %s %d%% %s", item.getAddress(), item.getTitle(App.getInstance()), item.getRemaining(), item.getDueTo(App.getInstance())));
        }
        assertTrue(read.toString(), read.containsAll(Arrays.asList("60 Engine oil 80% Due: 06/2027", "60 Brake fluid 10% null")));
    }
}
