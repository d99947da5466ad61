package io.raldelor.bimmerlink.androidAuto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import androidx.car.app.HostInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Header;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.diagnostics.EngineEcu;
import billing.AddOnPurchases;
import cache.EcuCache;
import ecu.BaseEcu;
import ecu.BmwEcuAdapter;
import ecu.DecodedValue;
import ecu.EcuDescription;
import ecu.EcuSession;
import ecu.EcuVariant;
import io.raldelor.bimmerlink.App;
import protocols.CanProtocol;
import protocols.KlineProtocol;
import util.VehiclePreferences;

@RunWith(RobolectricTestRunner.class)
public class CarServiceTest {
    private static final List<String> GRID = Arrays.asList("[Sensor values]", "[Exhaust flap control]", "[Active Sound Design]");

    private TestCarContext carContext;
    private CarService service;
    private SessionController session;

    @Before
    public void start() {
        AddOnPurchases.setPurchased(false);
        EcuCache.setVin("");
        prefs().edit().putString("adapter_type", "sim").apply();
        carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        service = Robolectric.setupService(CarService.class);
        // as the host does: the session makes its first screen when created, then the car app starts and resumes
        session = new SessionController(service.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.CREATED);
        host().setCurrentState(Lifecycle.State.RESUMED);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private androidx.lifecycle.LifecycleRegistry host() {
        return carContext.getLifecycleOwner().getRegistry();
    }

    private Screen top() {
        return carContext.getCarService(TestScreenManager.class).getTop();
    }

    private Template shown() {
        return top().onGetTemplate();
    }

    // Runs the posted work (the simulator's answers, the description loading) for a while
    private static void run() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void press(Action action) {
        action.getOnClickDelegate().sendClick(new OnDoneCallback() {});
    }

    private static void click(Action action) {
        press(action);
        run();
    }

    // The pane's action with the given title (pane templates) or the header's end action (list templates)
    private Action action(String title) {
        Template template = shown();
        List<Action> actions = template instanceof PaneTemplate ? ((PaneTemplate) template).getPane().getActions()
                : ((ListTemplate) template).getHeader().getEndHeaderActions();
        for (Action action : actions) {
            if (text(action.getTitle()).equals(title)) {
                return action;
            }
        }
        throw new AssertionError("No action " + title + " in " + texts(template));
    }

    private void back() {
        carContext.getOnBackPressedDispatcher().onBackPressed();
        run();
    }

    private void connect() {
        AddOnPurchases.setPurchased(true);
        click(action("Connect"));
        assertEquals(GRID, texts(shown()));
    }

    private void open(int feature) {
        GridItem item = (GridItem) ((GridTemplate) shown()).getSingleList().getItems().get(feature);
        item.getOnClickDelegate().sendClick(new OnDoneCallback() {});
        run();
    }

    private List<CharSequence> toasts() {
        return carContext.getCarService(TestAppManager.class).getToastsShown();
    }

    // Whether the simulated car received the request since the last call
    private static boolean sent(String request) {
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BimmerLink")) {
            sent |= item.msg.equals("Sending: " + request);
        }
        ShadowLog.clear();
        return sent;
    }

    private static List<String> texts(Template template) {
        List<String> texts = new ArrayList<>();
        if (template instanceof GridTemplate) {
            for (Item item : ((GridTemplate) template).getSingleList().getItems()) {
                texts.add("[" + text(((GridItem) item).getTitle()) + "]");
            }
            return texts;
        }
        boolean pane = template instanceof PaneTemplate;
        Header header = pane ? ((PaneTemplate) template).getHeader() : ((ListTemplate) template).getHeader();
        if (header != null && header.getTitle() != null) {
            texts.add(text(header.getTitle()));
        }
        List<Action> actions = pane ? ((PaneTemplate) template).getPane().getActions() : header.getEndHeaderActions();
        List<? extends Item> rows = pane ? ((PaneTemplate) template).getPane().getRows() : ((ListTemplate) template).getSingleList().getItems();
        for (Item item : rows) {
            Row row = (Row) item;
            texts.add(text(row.getTitle()) + ": " + text(row.getTexts().get(0)));
        }
        for (Action action : actions) {
            texts.add("[" + text(action.getTitle()) + "]");
        }
        return texts;
    }

    private static String text(CarText text) {
        return text == null ? "" : text.toString();
    }

    private static Object field(Object object, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void connectWithTheAddOnRunsTheSimulatorToTheFeatureGrid() {
        assertTrue(CarService.sessionState.getValue());
        assertEquals(Arrays.asList("BimmerLink: Android Auto add-on", "[Connect]"), texts(shown()));

        AddOnPurchases.setPurchased(true);
        press(action("Connect"));
        assertEquals(Arrays.asList("Connecting …: Using adapter: Simulator", "[Connect]"), texts(shown()));
        assertFalse(action("Connect").isEnabled());
        run();
        assertEquals(GRID, texts(shown()));
        assertEquals("WBA3B1C50DF000001", App.getInstance().getVehicleInterface().getName());
        assertEquals("MEV17_2N", EcuVariant.loadLastUsed(RuntimeEnvironment.getApplication()).getDescriptionFilename());

        host().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        assertFalse(CarService.sessionState.getValue());
        host().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        assertTrue(CarService.sessionState.getValue());
        service.onDestroy();
        assertFalse(CarService.sessionState.getValue());
    }

    @Test
    public void hostValidatorRefusesAnUnknownHostUnlessTheAppIsDebuggable() {
        HostInfo host = new HostInfo("com.example.host", 10123);
        assertFalse(service.createHostValidator().isValidHost(host));
        service.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator());
    }

    @Test
    public void connectWithoutTheAddOnOrAnAdapterTypeShowsWhatIsMissingUntilOk() {
        click(action("Connect"));
        assertEquals(Arrays.asList("Note: The Android Auto add-on is required. Please purchase it in the app on your phone.", "[OK]"), texts(shown()));
        click(action("OK"));
        assertEquals(Arrays.asList("BimmerLink: Android Auto add-on", "[Connect]"), texts(shown()));
        assertNull(App.getInstance().getVehicleInterface());

        AddOnPurchases.setPurchased(true);
        prefs().edit().remove("adapter_type").apply();
        click(action("Connect"));
        assertEquals(Arrays.asList("Note: No adapter selected. Please choose your adapter in the app on your phone first.", "[OK]"), texts(shown()));
        click(action("OK"));
        assertEquals(Arrays.asList("BimmerLink: Android Auto add-on", "[Connect]"), texts(shown()));
    }

    @Test
    public void failedConnectionOffersRetryAndUnansweredCanDetectionRetriesOnKlineOnlyOnAutomatic() {
        List<String> error = Arrays.asList("Error: No connection to the adapter. Please check that it is plugged in and switched on.", "[Retry]");
        // the simulated car answers on CAN only
        AddOnPurchases.setPurchased(true);
        prefs().edit().putString("protocol", "kline").apply();
        click(action("Connect"));
        assertEquals(error, texts(shown()));
        prefs().edit().putString("protocol", "automatic").apply();
        click(action("Retry"));
        assertEquals(GRID, texts(shown()));

        ConnectionSession connection = (ConnectionSession) session.getSession();
        new ConnectErrorCallback(new ConnectionListener(connection, new CanProtocol(), "can", null)).onError(new Exception());
        assertEquals(error, texts(shown()));
        click(action("Retry"));
        new ConnectErrorCallback(new ConnectionListener(connection, new CanProtocol(), "automatic", null)).onError(new Exception());
        assertTrue(App.getInstance().getAdapter().protocol instanceof KlineProtocol);
        run();
        assertEquals(error, texts(shown()));
    }

    @Test
    public void sensorValuesPaneShowsTheChosenValuesAndTheirMaximum() {
        connect();
        open(0);
        assertEquals(Arrays.asList("Sensor values"), texts(shown()));
        assertEquals("No sensor values selected. Select them in the app on your phone.", text(((ListTemplate) shown()).getSingleList().getNoItemsMessage()));
        back();

        prefs().edit().putString("sensorValues", "0x4205,0x4300").apply();
        open(0);
        assertTrue(sent("062C1042054300"));
        assertEquals(Arrays.asList("Sensor values", "Engine speed: 800 rpm", "Coolant temperature: 82 °C", "[Maximum]"), texts(shown()));
        click(action("Maximum"));
        assertEquals(Arrays.asList("Maximum values", "Engine speed: 800 rpm", "Coolant temperature: 82 °C", "[Reset]", "[Current]"), texts(shown()));
        click(action("Reset"));
        assertEquals(Arrays.asList("Maximum values reset"), toasts());
        click(action("Current"));
        assertEquals("Sensor values", texts(shown()).get(0));
        back();
        assertEquals(GRID, texts(shown()));
    }

    @Test
    public void sensorValuesOfACarWhoseEngineEcuWasNotIdentifiedShowAnErrorAndBackLeaves() {
        // the engine ECU's address is known not to answer, the connection goes on without it
        EcuCache.setVin("WBA3B1C50DF000001");
        EcuCache.store((byte) 0x12, EcuCache.INVALID);
        AddOnPurchases.setPurchased(true);
        click(action("Connect"));
        assertEquals(Arrays.asList("[Sensor values]", "[Active Sound Design]"), texts(shown()));
        open(0);
        assertEquals(Arrays.asList("An error occurred."), toasts());
        back();
        assertEquals(Arrays.asList("[Sensor values]", "[Active Sound Design]"), texts(shown()));
    }

    @Test
    public void exhaustFlapPaneMovesTheFlapStoresAndRestoresItsState() {
        connect();
        open(1);
        assertEquals(Arrays.asList("Exhaust flap control", "Exhaust flap control: Auto", "[Open]", "[Auto]"), texts(shown()));
        ShadowLog.clear();
        click(action("Open"));
        assertTrue(sent("052F40600364"));
        assertEquals(Arrays.asList("Exhaust flap control", "Exhaust flap control: Open", "[Close]", "[Auto]"), texts(shown()));
        assertEquals(VehiclePreferences.FLAP_STATE_OPEN, VehiclePreferences.getExhaustFlapState(carContext));
        click(action("Close"));
        assertTrue(sent("052F40600300"));
        assertEquals("Exhaust flap control: Closed", texts(shown()).get(1));
        assertEquals(VehiclePreferences.FLAP_STATE_CLOSED, VehiclePreferences.getExhaustFlapState(carContext));
        click(action("Auto"));
        assertTrue(sent("042F406000"));
        assertEquals("Exhaust flap control: Auto", texts(shown()).get(1));
        assertEquals(VehiclePreferences.FLAP_STATE_AUTO, VehiclePreferences.getExhaustFlapState(carContext));

        // the stored state is restored when the pane opens
        VehiclePreferences.setExhaustFlapState(carContext, VehiclePreferences.FLAP_STATE_CLOSED);
        back();
        open(1);
        assertTrue(sent("052F40600300"));
        assertEquals("Exhaust flap control: Closed", texts(shown()).get(1));

        // a K-line car's interface has no flap to move
        App.getInstance().setVehicleInterface(new EcuSession(App.getInstance().getAdapter()));
        click(action("Open"));
        assertEquals(Arrays.asList("The action failed. Please stop the vehicle and try again."), toasts());
        assertEquals("Exhaust flap control: Auto", texts(shown()).get(1));
        back();
    }

    @Test
    public void activeSoundDesignPaneSwitchesStoresAndRestoresItsState() {
        connect();
        open(2);
        assertEquals(Arrays.asList("Active Sound Design", "Active Sound Design: On", "[On]", "[Off]"), texts(shown()));
        ShadowLog.clear();
        click(action("Off"));
        assertTrue(sent("042E300000"));
        assertEquals("Active Sound Design: Off", texts(shown()).get(1));
        assertFalse(prefs().getBoolean(VehiclePreferences.KEY_ACTIVE_SOUND_DESIGN_ON, true));
        click(action("On"));
        assertTrue(sent("042E300001"));
        assertEquals("Active Sound Design: On", texts(shown()).get(1));
        assertTrue(prefs().getBoolean(VehiclePreferences.KEY_ACTIVE_SOUND_DESIGN_ON, false));

        VehiclePreferences.setActiveSoundDesignOn(carContext, false);
        back();
        open(2);
        assertTrue(sent("042E300000"));
        assertEquals("Active Sound Design: Off", texts(shown()).get(1));

        App.getInstance().setVehicleInterface(new EcuSession(App.getInstance().getAdapter()));
        click(action("Off"));
        assertEquals(Arrays.asList("The action failed. Please stop the vehicle and try again."), toasts());
        assertEquals("Active Sound Design: On", texts(shown()).get(1));
    }

    @Test
    public void backLeavesAPaneOnlyOnceItsTaskHasStopped() {
        connect();
        open(1);
        press(action("Open"));
        assertEquals("Exhaust flap control: Please wait …", texts(shown()).get(1));
        carContext.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(top() instanceof TemplateScreen);
        run();
        assertEquals(GRID, texts(shown()));

        prefs().edit().putString("sensorValues", "0x4205,0x4300").apply();
        open(0);
        carContext.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(top() instanceof TemplateScreen);
        run();
        assertEquals(GRID, texts(shown()));
        ShadowLog.clear();
        run();
        assertFalse(sent("022C10"));
    }

    @Test
    public void backWhileReadingSensorValuesLeavesOnceTheReadEndsEvenWithAnError() throws ReflectiveOperationException {
        connect();
        prefs().edit().putString("sensorValues", "0x4205,0x4300").apply();
        // the engine ECU's reader answers a batch read before the stop, then ends with an error
        List<BaseEcu.ResultsCallback> reads = new ArrayList<>();
        Field reader = BmwEcuAdapter.class.getDeclaredField("engineEcuInterface");
        reader.setAccessible(true);
        reader.set(App.getInstance().getVehicleInterface(), new EngineEcu() {
            @Override
            public void setPaused(Boolean paused) { }

            @Override
            public void readList(ArrayList sensors, BaseEcu.ResultsCallback callback) {
                reads.add(callback);
            }
        });
        open(0);
        carContext.getOnBackPressedDispatcher().onBackPressed();
        reads.get(0).onResults(new ArrayList<>());
        reads.get(0).onError(new Exception());
        run();
        assertEquals(GRID, texts(shown()));
    }

    @Test
    public void flapIsSetAgainTwoMinutesLaterUnlessElectricUntilThePaneIsLeft() throws ReflectiveOperationException {
        connect();
        ExhaustFlapPane pane = new ExhaustFlapPane(carContext, () -> { });
        pane.start();
        run();
        press(((PaneTemplate) pane.buildTemplate()).getPane().getActions().get(0));
        run();
        assertNotNull(field(pane, ExhaustFlapPane.class, "timer"));
        pane.stop(() -> { });
        assertNull(field(pane, ExhaustFlapPane.class, "timer"));

        Field type = BaseEcu.class.getDeclaredField("connectionType");
        type.setAccessible(true);
        type.set(App.getInstance().getVehicleInterface(), BaseEcu.ConnectionType.ELECTRIC);
        press(((PaneTemplate) pane.buildTemplate()).getPane().getActions().get(0));
        run();
        assertEquals(FlapState.closed, field(pane, ExhaustFlapPane.class, "state"));
        assertNull(field(pane, ExhaustFlapPane.class, "timer"));
    }

    @Test
    public void maximumKeepsTheHighestReadingUntilReset() throws Exception {
        EcuDescription description = new EcuDescription(EcuVariant.findVariant("12 0F2210"));
        ecu.SensorValue speed = (ecu.SensorValue) description.getSensors().get(2);
        ArrayList<SensorValue> shown = new ArrayList<>(Arrays.asList(SensorValue.from(speed)));
        for (int raw : new int[]{12000, 8000}) {
            SensorValue.updateAll(shown, new ArrayList<>(Arrays.asList(new DecodedValue(speed, new byte[]{(byte) (raw >> 8), (byte) raw}))), carContext);
        }
        assertEquals("2,000 rpm", ((SensorRow) SensorValue.toRows(shown, false).get(0)).getText());
        assertEquals("3,000 rpm", ((SensorRow) SensorValue.toRows(shown, true).get(0)).getText());
        shown.get(0).resetMax();
        assertEquals("—", ((SensorRow) SensorValue.toRows(shown, true).get(0)).getText());
        SensorValue.updateAll(shown, new ArrayList<>(Arrays.asList(new DecodedValue(speed, new byte[]{0x0F, (byte) 0xA0}))), carContext);
        assertEquals("1,000 rpm", ((SensorRow) SensorValue.toRows(shown, true).get(0)).getText());
    }
}
