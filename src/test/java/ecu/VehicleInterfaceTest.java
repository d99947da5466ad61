package ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import adapter.Adapter;
import adapter.EmulatorAdapter;
import app.diagnostics.FirstProbeHandler;
import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import util.VehiclePreferences;

// The calls the app's screens make on the vehicle interface of the simulated F series car (assets/sim.json),
// one test per family of issue 7, and the KWP session's own forms of them
@RunWith(RobolectricTestRunner.class)
public class VehicleInterfaceTest {
    private final Context context = App.getInstance();
    private final Answers answers = new Answers();

    private List<String> names(List<SensorValue> sensors) {
        List<String> names = new ArrayList<>();
        for (SensorValue sensor : sensors) {
            names.add(sensor.getSensorName());
        }
        return names;
    }

    private String formatted(SensorValue sensor, Object value) {
        FormattedValue formatted = sensor.formatValue(context, (DecodedValue) value);
        return formatted.getText() + " " + formatted.getUnitText();
    }

    private List<String> lights(Object list) {
        List<String> lights = new ArrayList<>();
        for (LightItem light : (List<LightItem>) list) {
            lights.add(context.getString(light.getName()) + (light.isEnabled() ? " on" : " off"));
        }
        return lights;
    }

    @Test
    public void engineSensorValuesOfTheLayoutAreReadDecodedAndFormattedUntilPaused() throws Exception {
        BaseEcu car = SimCar.connect();
        EcuDescription engine = car.getEcuDescription();
        assertEquals(Arrays.asList("Boost pressure", "Coolant temperature", "Engine speed"), names(engine.getSensors()));

        engine.addToLayout(context, "0x4205", 0);
        engine.addToLayout(context, "0x4300", 0);
        assertEquals(",0x4205,0x4300", PreferenceManager.getDefaultSharedPreferences(context).getString("sensorValues", null));
        assertEquals(Arrays.asList("Boost pressure"), names(engine.getUnselectedSensors(context, 0)));
        ArrayList<SensorValue> layout = engine.getLayoutSensors(context, 0);
        assertEquals(Arrays.asList("Engine speed", "Coolant temperature"), names(layout));

        car.readSensorValues(layout, answers);
        for (int round = 0; round < 2; round++) {
            List<?> values = (List<?>) answers.next();
            assertEquals("800 rpm", formatted(layout.get(0), values.get(0)));
            assertEquals("82 °C", formatted(layout.get(1), values.get(1)));
        }
        // resumed before the reading saw the pause, it reads on
        car.setPaused(true);
        car.setPaused(false);
        answers.seen.clear();
        assertTrue(answers.next() instanceof List);
        car.setPaused(true);
        answers.seen.clear();
        assertEquals("cancelled", answers.next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(answers.seen.isEmpty());
    }

    @Test
    public void lightsAreListedWithTheirStatusAndSwitchedOneAtATime() throws Exception {
        BaseEcu car = SimCar.connect();
        car.readLights(answers);
        List<LightItem> list = (List<LightItem>) answers.next();
        assertEquals(Arrays.asList("Low beam left on", "Low beam right off", "Daytime running light left on",
                "Tail light left off", "Tail light right on"), lights(list));

        car.controlLight(list.get(0), answers);
        assertEquals("ok", answers.next());
        car.controlLight(list.get(4), answers);
        assertEquals("ok", answers.next());
        // the car does not answer switching the right low beam
        car.controlLight(list.get(1), answers);
        assertEquals("failed", answers.next());
    }

    @Test
    public void dscFunctionsStartAndStopCheckingTheReadinessTheCarReports() throws Exception {
        BaseEcu car = SimCar.connect();
        assertTrue(car.getEcuInfo() instanceof FirstProbeHandler);
        car.connect(answers);
        assertEquals("ok", answers.next());
        // still reports readiness 00 after the stop routine, which asks for 01
        car.stopEcu(answers);
        assertEquals("failed", answers.next());
    }

    @Test
    public void clutchValuesOfTheTransmissionArePressuresAndStrokeTimes() throws Exception {
        BaseEcu car = SimCar.connect();
        assertEquals("18 0F0A50", car.getTransmissionId().getAddressIndex());
        assertTrue(car.isScanDone());
        car.readClutchValues(answers);
        List<List<ValueSource>> values = (List<List<ValueSource>>) answers.next();
        List<String> rows = new ArrayList<>();
        for (List<ValueSource> group : values) {
            for (ValueSource value : group) {
                rows.add(value.getValue(context) + " " + value.getLabel());
            }
        }
        assertEquals(Arrays.asList("Clutch A 400 mbar", "Clutch B -200 mbar", "Clutch C 0 mbar", "Clutch D 100 mbar",
                "Clutch E 300 mbar", "Clutch A 250 ms", "Clutch B 280 ms", "Clutch C 260 ms", "Clutch D 240 ms",
                "Clutch E 290 ms"), rows);
    }

    @Test
    public void serviceItemsAreReadFromTheUnitsAndResetOneByOne() throws Exception {
        BaseEcu car = SimCar.connect();
        car.readAllServiceItems(answers);
        assertEquals(Arrays.asList(33, 66, 100), Arrays.asList(answers.next(), answers.next(), answers.next()));
        List<ServiceItem> items = (List<ServiceItem>) answers.next();
        assertEquals(2, items.size());
        ServiceItem oil = items.get(0);
        assertEquals(Arrays.asList("Engine oil", 80, 3, "Due: 06/2027", (byte) 0x60),
                Arrays.asList(oil.getTitle(context), oil.getRemaining(), oil.getCount(), oil.getDueTo(context), oil.getAddress()));
        assertEquals(Arrays.asList("Brake fluid", 10, 1, "Due: 12/2026"), Arrays.asList(items.get(1).getTitle(context),
                items.get(1).getRemaining(), items.get(1).getCount(), items.get(1).getDueTo(context)));

        car.resetServiceItem(oil, answers);
        assertEquals("ok", answers.next());
        // a unit with short records takes the shorter reset
        ServiceItem shortItem = (ServiceItem) ServiceItem.parseResponse(ServiceItem.TYPE_SHORT, (byte) 0x60,
                AdapterUtils.hexToBytes("62100101040A010C1A")).get(0);
        car.resetServiceItem(shortItem, answers);
        assertEquals("ok", answers.next());
    }

    @Test
    public void exhaustFlapAndActiveSoundDesignAreSwitchedAndRestored() throws Exception {
        BaseEcu car = SimCar.connect();
        assertEquals(BaseEcu.ConnectionType.ELECTRIC_WITH_TIMEOUT, car.getConnectionType());
        car.openExhaustFlap(answers);
        assertEquals("ok", answers.next());
        car.closeExhaustFlap(answers);
        assertEquals("ok", answers.next());
        car.resetExhaustFlap(answers);
        assertEquals("ok", answers.next());
        VehiclePreferences.setExhaustFlapState(context, VehiclePreferences.FLAP_STATE_CLOSED);
        car.restoreExhaustFlapState(context, answers);
        assertEquals(VehiclePreferences.FLAP_STATE_CLOSED, answers.next());

        car.checkAsdAvailability(answers);
        assertEquals(true, answers.next());
        car.muteAsd(answers);
        assertEquals("ok", answers.next());
        car.unmuteAsd(answers);
        assertEquals("ok", answers.next());
        VehiclePreferences.setActiveSoundDesignOn(context, false);
        car.restoreAsdState(context, answers);
        assertEquals(false, answers.next());
    }

    @Test
    public void aPneumaticFlapOfTheAlternativeEngineIsSwitchedWithItsOwnRequests() throws Exception {
        BaseEcu car = SimCar.connect();
        // the car rejects the electric flap's probe and answers the pneumatic flap's requests
        List<String> flapRequests = new ArrayList<>();
        Adapter pneumatic = new EmulatorAdapter(context, "sim.json") {
            @Override
            public void send(String command, RawResponseCallback callback) {
                if (command.equals("042F406000")) {
                    callback.onResponse("7F2F31");
                } else if (command.contains("2F4061")) {
                    flapRequests.add(command);
                    callback.onResponse("6F" + command.substring(4));
                } else {
                    super.send(command, callback);
                }
            }
        };
        pneumatic.protocol = car.getConnection().protocol;
        BmwEcuAdapter engine = new BmwEcuAdapter(pneumatic);
        engine.identifyEngineEcu(answers);
        assertEquals("ok", answers.next());
        engine.readExhaustFlapType(answers);
        assertEquals(BaseEcu.ConnectionType.PNEUMATIC_ALTERNATIVE, answers.next());

        engine.openExhaustFlap(answers);
        assertEquals("ok", answers.next());
        engine.closeExhaustFlap(answers);
        assertEquals("ok", answers.next());
        // probe, open, close
        assertEquals(Arrays.asList("042F406100", "052F40610300", "052F40610301"), flapRequests);
    }

    @Test
    public void slaveEngineTimingSerialCodingStatusAndSessionCallsAnswerFromTheCar() throws Exception {
        BaseEcu car = SimCar.connect();
        car.checkSlaveEngineEcu(answers);
        assertEquals(true, answers.next());
        assertFalse(car.isPresent());

        // no authentication data: the timing read gives the timing, the body ECU's probe the transmission type
        car.readEcuStatus(answers);
        EcuStatus status = (EcuStatus) answers.next();
        assertEquals(Arrays.asList(800, 250, 45, 3, 8), Arrays.asList(status.getEngineSpeed(), status.getEngineTorque(),
                status.getLoadPercent(), status.getGear(), status.getTransmissionType()));
        // authentication data (the car's answers to 22 40 01 and 22 40 02) give the timing, load and gear
        Map<String, String> auth = Map.of("03224001", "624001" + "00".repeat(36) + "005A001E" + "00".repeat(34),
                "03224002", "62400204" + "00".repeat(16) + "37" + "00".repeat(11));
        Adapter authenticating = new EmulatorAdapter(context, "sim.json") {
            @Override
            public void send(String command, RawResponseCallback callback) {
                if (auth.containsKey(command)) {
                    callback.onResponse(auth.get(command));
                } else {
                    super.send(command, callback);
                }
            }
        };
        authenticating.protocol = car.getConnection().protocol;
        new BmwEcuAdapter(authenticating).readEcuStatus(answers);
        status = (EcuStatus) answers.next();
        assertEquals(Arrays.asList(900, 300, 55, 4, 8), Arrays.asList(status.getEngineSpeed(), status.getEngineTorque(),
                status.getLoadPercent(), status.getGear(), status.getTransmissionType()));

        car.readSerial(answers);
        assertEquals("ok", answers.next());
        car.readCodingData(answers);
        assertEquals(true, answers.next());
        car.resetEngineEcu(answers);
        assertEquals("ok", answers.next());
        car.disconnect(answers);
        assertEquals("ok", answers.next());
        car.pauseEcu(answers);
        assertEquals("ok", answers.next());
    }

    @Test
    public void kwpSessionSwitchesTheFlapAndReadsItsStatusAndServices() throws Exception {
        EcuSession car = SimCar.kwp();
        assertEquals("12 ---- 0F26", car.getEngineEcuId().getAddressIndex());
        car.readExhaustFlapType(answers);
        assertEquals(BaseEcu.ConnectionType.PNEUMATIC, answers.next());
        car.openExhaustFlap(answers);
        assertEquals("ok", answers.next());
        car.closeExhaustFlap(answers);
        assertEquals("ok", answers.next());
        car.resetExhaustFlap(answers);
        assertEquals("ok", answers.next());
        car.resetEngineEcu(answers);
        assertEquals("ok", answers.next());
        car.readEcuStatus(answers);
        assertEquals(6, ((EcuStatus) answers.next()).getTransmissionType());
        // no slave engine ECU answers, no unit has service records
        car.checkSlaveEngineEcu(answers);
        assertEquals("Received adapter error response.", ((Exception) answers.next()).getMessage());
        car.readAllServiceItems(answers);
        assertEquals(Arrays.asList(25, 50, 75, 100, "complete"),
                Arrays.asList(answers.next(), answers.next(), answers.next(), answers.next(), answers.next()));
    }
}
