package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import adapter.Adapter;
import adapter.EmulatorAdapter;
import cache.EcuCache;
import ecu.Answers;
import ecu.BaseEcu;
import ecu.DecodedValue;
import ecu.EcuSession;
import ecu.EcuStatus;
import ecu.EcuVariant;
import ecu.LightItem;
import ecu.PressureValue;
import ecu.SimCar;
import io.raldelor.bimmerlink.App;
import protocols.CanProtocol;

// The create(...) selectors: each shipped variant reaches its handler, which does its job against the simulated car.
// A variant is chosen as the one its address answered with earlier for this car (EcuCache).
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {
    private final Context context = App.getInstance();
    private final Answers answers = new Answers();

    private void identifyEngine(BaseEcu car, String addressIndex) throws InterruptedException {
        EcuCache.store((byte) 0x12, addressIndex);
        car.identifyEngineEcu(answers);
        assertEquals("ok", answers.next());
    }

    private HashSet<String> read(BaseEcu car, int rounds) throws InterruptedException {
        car.readSensorValues(car.getEcuDescription().getSensors(), answers);
        HashSet<String> texts = new HashSet<>();
        for (int i = 0; i < rounds; i++) {
            for (Object value : (List<?>) answers.next()) {
                DecodedValue decoded = (DecodedValue) value;
                texts.add(decoded.getDefinition().formatValue(context, decoded).getText());
            }
        }
        car.setPaused(true);
        while (!"cancelled".equals(answers.next())) {
            // values read before the pause
        }
        return texts;
    }

    @Test
    public void engineEcusPickTheirSensorValueReaderAndUnlockSequence() throws Exception {
        BaseEcu car = SimCar.connect();
        assertTrue(ReaderStrategy.create(car) instanceof BlockReader);
        identifyEngine(car, "12 0F2290");
        assertTrue(ReaderStrategy.create(car) instanceof IndexedReader);
        // each identifier read on its own, the values at their byte offsets
        assertEquals(new HashSet<>(Arrays.asList("800", "-10", "01:02:05")), read(car, 2));

        EcuSession kwp = SimCar.kwp();
        assertTrue(ReaderStrategy.create(kwp) instanceof SecurityUnlockHandler);
        kwp.readSerial(answers);
        assertEquals("ok", answers.next());
        identifyEngine(kwp, "12 ---- 0A62");
        assertTrue(ReaderStrategy.create(kwp) instanceof BlockReader);
        kwp.readSerial(answers);
        assertEquals("ok", answers.next());
        identifyEngine(kwp, "12 ---- 0F30");
        assertTrue(ReaderStrategy.create(kwp) instanceof SimpleReader);
        assertEquals(new HashSet<>(Arrays.asList("14.20", "50")), read(kwp, 1));
        kwp.readSerial(answers);
        assertEquals("failed", answers.next());
    }

    @Test
    public void simpleReaderLeavesOutTheValuesAShortAnswerLacks() throws Exception {
        // the DME answers 21 F0 with the battery voltage's first byte only, so the engine load after it is missing too
        SimCar.forget();
        Adapter shortAnswer = new EmulatorAdapter(context, "sim.json") {
            @Override
            public void send(String command, RawResponseCallback callback) {
                if (command.equals("0221F0")) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onResponse("F1 03 61 F0 37"), 1);
                } else {
                    super.send(command, callback);
                }
            }
        };
        shortAnswer.protocol = new CanProtocol();
        EcuSession kwp = new EcuSession(shortAnswer);
        identifyEngine(kwp, "12 ---- 0F30");
        assertEquals(new HashSet<>(), read(kwp, 1));
    }

    @Test
    public void dscVariantsPickTheirFunctionHandler() throws Exception {
        BaseEcu car = SimCar.connect();
        // address index, handler, start and stop (the car reports readiness 00 at 29 and 01 at 2A)
        Object[][] handlers = {
                {"29 0F0E30", FirstProbeHandler.class, "ok", "failed"},
                {"29 0F0F10", SessionFlowOne.class, "ok", "ok"},
                {"29 0F0F40", SessionFlowTwo.class, "ok", "ok"},
                {"2A 0F1010", SecondProbeHandler.class, "failed", "ok"},
                {"2A 0F1020", ThirdProbeHandler.class, "failed", "ok"},
        };
        for (Object[] handler : handlers) {
            String index = (String) handler[0];
            EcuCache.store((byte) 0x2A, EcuCache.INVALID);
            EcuCache.store((byte) Integer.parseInt(index.substring(0, 2), 16), index);
            car.connect(answers);
            assertEquals(index, handler[2], answers.next());
            assertEquals(handler[1], car.getEcuInfo().getClass());
            car.stopEcu(answers);
            assertEquals(index, handler[3], answers.next());
        }
        assertTrue(ServiceSelector.create(car.getConnection(), car.getEngineEcuId()) instanceof IdleModeService);

        EcuSession kwp = SimCar.kwp();
        for (String index : new String[]{"2A ---- 0B60", "2A ---- 0B85"}) {
            EcuCache.store((byte) 0x2A, index);
            kwp.connect(answers);
            assertEquals("ok", answers.next());
            kwp.stopEcu(answers);
            assertEquals("ok", answers.next());
        }
        assertEquals(AckCheckHandler.class, kwp.getEcuInfo().getClass());
    }

    private List<String> lights(BaseEcu car, byte address, String index) throws InterruptedException {
        EcuCache.store(address, index);
        car.readLights(answers);
        List<String> lights = new ArrayList<>();
        for (LightItem light : (List<LightItem>) answers.next()) {
            if (light.isEnabled()) {
                lights.add(context.getString(light.getName()));
            }
        }
        return lights;
    }

    // Switches the low beam left, which all modules have (id 02 in KWP ones)
    private Object switchLowBeam(BaseEcu car) throws InterruptedException {
        car.controlLight(new LightItem(2, (byte) 2, 0), answers);
        return answers.next();
    }

    @Test
    public void lightModuleVariantsPickTheirModule() throws Exception {
        BaseEcu car = SimCar.connect();
        assertEquals(Arrays.asList("Low beam left", "Daytime running light left"), lights(car, (byte) 0x40, "40 0F2C20"));
        car.controlLight(new LightItem(0, (byte) 1, 0), answers);
        assertEquals("ok", answers.next());

        EcuSession kwp = SimCar.kwp();
        // the exterior light control has its switch request rejected and repeats it with the other option
        assertEquals(Arrays.asList("High beam left", "Low beam left"), lights(kwp, (byte) 0x72, "72 ---- 0C10"));
        assertEquals("ok", switchLowBeam(kwp));
        assertEquals(Arrays.asList("High beam right", "Low beam left"), lights(kwp, (byte) 0x72, "72 ---- 0C30"));
        assertEquals("ok", switchLowBeam(kwp));
        assertEquals(Arrays.asList("Low beam left", "Low beam right"), lights(kwp, (byte) 0x72, "72 ---- 0C40"));
        assertEquals("ok", switchLowBeam(kwp));
    }

    @Test
    public void transmissionAndBodyVariantsPickTheirClutchReaderAndProbe() throws Exception {
        BaseEcu car = SimCar.connect();
        for (Object variant : EcuVariant.loadVariants()) {
            String index = ((EcuVariant) variant).getAddressIndex();
            assertEquals(index, index.startsWith("18"), ClutchValuesReader.create(car.getConnection(), (EcuVariant) variant) != null);
        }
        // one transmission sends its values with the bytes swapped
        EcuCache.store((byte) 0x18, "18 0F0A56");
        car.readClutchValues(answers);
        PressureValue first = (PressureValue) ((List<List<?>>) answers.next()).get(0).get(0);
        assertEquals(-0x6FFF, first.getMillibars());

        // the transmission type that each body ECU's probe reads in the timing sequence
        String[][] probes = {{"40 0F2C40", "5"}, {"40 0F2C50", "8"}, {"40 0F2C20", "0"}};
        for (String[] probe : probes) {
            EcuCache.store((byte) 0x40, probe[0]);
            car.readEcuStatus(answers);
            assertEquals(probe[0], probe[1], String.valueOf(((EcuStatus) answers.next()).getTransmissionType()));
        }
        assertNull(ClutchValuesReader.create(car.getConnection(), car.getEngineEcuId()));
    }
}
