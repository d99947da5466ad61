package ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.raldelor.bimmerlink.App;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfDocument.ShadowTextLayout.class})
public class ErrorReportPdfTest {
    private static final String VIN = "WBA3B1C50DF000001";

    @Test
    public void reportListsTheUnitsWithFaultsAndTheirCodesWithTextsOnNumberedPages() throws Exception {
        Sim.connect(VIN, new CanProtocol());
        BmwEcuAdapter ecu = new BmwEcuAdapter(App.getInstance().getAdapter());
        ArrayList<EcuDetails> faults = Sim.faults(ecu, BaseEcu.ERROR_MEMORY, Sim.scan(ecu, new ArrayList<>()));

        File report = new ErrorReportPdf(App.getInstance(), VIN, BaseEcu.ERROR_MEMORY, faults).generate();
        assertEquals(new File(App.getInstance().getFilesDir(), "error-reports/" + VIN), report.getParentFile());
        assertTrue(report.getName(), report.getName().matches(VIN + "-Fault-memory-\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d\\.pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(report.toPath()), 0, 4));
        List<String> page = ShadowPdfDocument.texts.get(0);
        assertEquals(Arrays.asList("1", "Fault memory"), page.subList(0, 2));
        assertEquals("VIN: " + VIN, page.get(3));
        // the DSC, without faults, is left out
        assertEquals(Arrays.asList("MEV17.2", "2 faults", "0x120308: Intake manifold pressure sensor: signal implausible",
                "0x1B2001: No description available"), page.subList(4, page.size()));

        // a long report goes on over numbered pages; an empty one says so
        new ErrorReportPdf(App.getInstance(), VIN, BaseEcu.PERMANENT_ERRORS, new ArrayList<>(Collections.nCopies(15, Sim.group(faults, 0x12)))).generate();
        assertEquals(3, ShadowPdfDocument.pages.size());
        assertEquals("Permanent faults", ShadowPdfDocument.texts.get(0).get(1));
        assertEquals(Arrays.asList("2", "MEV17.2"), ShadowPdfDocument.texts.get(1).subList(0, 2));
        assertEquals(Arrays.asList("3", "MEV17.2"), ShadowPdfDocument.texts.get(2).subList(0, 2));
        new ErrorReportPdf(App.getInstance(), VIN, BaseEcu.INFO_MEMORY, new ArrayList<>()).generate();
        assertEquals("Info memory", ShadowPdfDocument.texts.get(0).get(1));
        assertEquals("No faults found", ShadowPdfDocument.texts.get(0).get(4));
    }
}
