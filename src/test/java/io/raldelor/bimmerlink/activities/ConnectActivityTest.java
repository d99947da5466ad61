package io.raldelor.bimmerlink.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import adapter.Adapter;
import adapter.BluetoothSocketAdapter;
import adapter.BluetoothTransport;
import app.sensorvalues.AdapterListItem;
import cache.EcuCache;
import ecu.EcuVariant;
import ecu.VinReadCommand;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;
import protocols.CanProtocol;
import protocols.KlineProtocol;
import protocols.ProtocolProvider;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private static final String VIN = "WBA3B1C50DF000001";

    private ConnectActivity activity;

    @Before
    public void start() {
        EcuCache.setVin("");
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    // Taps the adapter type with the given value in the start screen's list
    private void pick(String value) {
        ListView list = activity.findViewById(R.id.obd_adapter_selection_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AdapterListItem) list.getAdapter().getItem(i)).getValue().equals(value)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    private void pickAndContinue(String value) {
        pick(value);
        activity.findViewById(R.id.continue_button).performClick();
    }

    // Runs the posted work (adapter answers, description loading) until the activity starts another one
    private Intent run() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(2);
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Presses a button of the latest dialog; the dialog hands the press on through the main looper
    private static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> marked() {
        ListView list = activity.findViewById(R.id.obd_adapter_selection_list_view);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AdapterListItem item = (AdapterListItem) list.getAdapter().getItem(i);
            if (item.isSelected()) {
                marked.add(item.getValue());
            }
        }
        return marked;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void launcherListsEveryAdapterTypeSortedByNameAndStoresTheTappedOne() {
        ListView list = activity.findViewById(R.id.obd_adapter_selection_list_view);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((AdapterListItem) list.getAdapter().getItem(i)).getName());
        }
        String[] names = activity.getResources().getStringArray(R.array.interface_types);
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        assertArrayEquals(names, shown.toArray());
        assertEquals(false, activity.findViewById(R.id.continue_button).isEnabled());

        pick("wifi");
        pick("sim");
        assertEquals(Arrays.asList("sim"), marked());
        assertEquals("sim", PreferenceManager.getDefaultSharedPreferences(activity).getString("adapter_type", null));
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(Arrays.asList("sim"), marked());
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
    }

    @Test
    public void simulatorConnectsTheCarAndOpensTheMenu() throws InterruptedException {
        pickAndContinue("sim");
        assertTrue(shown(R.id.progress_layout));
        Intent menu = run();

        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("100 %", ((TextView) activity.findViewById(R.id.connect_progress_text_view)).getText().toString());
        assertEquals(VIN, App.getInstance().getVehicleInterface().getName());
        assertEquals("12 0F2210", EcuCache.getAddressIndex((byte) 0x12));
        assertEquals("MEV17_2N", EcuVariant.loadLastUsed(activity).getDescriptionFilename());
        assertEquals("MEV17_2N", App.getInstance().getVehicleInterface().getEngineEcuId().getVariant());

        MenuActivity menuActivity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
        TextView message = (TextView) ((ViewGroup) ((ViewGroup) menuActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(message.isShown());
        assertEquals(menuActivity.getString(R.string.menu_connected_message), message.getText().toString());
    }

    @Test
    public void cancelFinishesTheScreenAndCancelOrBackStopTheConnection() throws InterruptedException {
        assertTrue(shown(R.id.cancel_button));
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        pickAndContinue("sim");
        assertTrue(shown(R.id.cancel_button));
        activity.findViewById(R.id.cancel_button).performClick();
        assertNull(run());
        assertTrue(activity.isFinishing());
        assertNull(App.getInstance().getVehicleInterface());

        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        pickAndContinue("sim");
        activity.onBackPressed();
        assertNull(run());
        assertTrue(activity.isFinishing());
        assertNull(App.getInstance().getVehicleInterface());
    }

    @Test
    public void unidentifiedEngineEcuOffersCancelProceedAndRetry() throws InterruptedException {
        // the engine ECU gave no answer earlier in this session with this car
        EcuCache.setVin(VIN);
        EcuCache.store((byte) 0x12, EcuCache.INVALID);

        pickAndContinue("sim");
        run();
        assertEquals(activity.getString(R.string.engine_control_unit_error_description), text(dialog(), android.R.id.message));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(R.id.content_layout));
        assertEquals(false, shown(R.id.progress_layout));

        activity.findViewById(R.id.continue_button).performClick();
        run();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MenuActivity.class.getName(), run().getComponent().getClassName());
        assertNull(EcuVariant.loadLastUsed(activity));

        activity.findViewById(R.id.continue_button).performClick();
        run();
        EcuCache.setVin("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MenuActivity.class.getName(), run().getComponent().getClassName());
        assertEquals("MEV17_2N", EcuVariant.loadLastUsed(activity).getDescriptionFilename());
    }

    // The detected main series as the adapter reports it after connecting with the given protocol
    private String detected(String adapterType, ProtocolProvider protocol, int level) throws InterruptedException {
        activity.userCancelled = false;
        App.getInstance().setAdapterTypeName(adapterType);
        App.getInstance().getAdapter().protocol = protocol;
        new InterfaceDetectionCallback(new ConnectionCallback(activity, protocol, "can", null)).onDetected(level);
        run();
        return text(dialog(), android.R.id.message);
    }

    @Test
    public void detectedSeriesThatCannotBeServedShowTheirErrors() throws InterruptedException {
        String carError = activity.getString(R.string.car_connection_error_message);
        String notSupported = activity.getString(R.string.adapter_not_supported_error_message);

        assertEquals(carError, detected("sim", new CanProtocol(), 0));
        // an i series car: its VIN is asked of the gateway, which the simulated car does not answer
        assertEquals(carError, detected("sim", new CanProtocol(), 4));
        assertTrue(App.getInstance().getVehicleInterface() instanceof VinReadCommand);
        assertEquals(notSupported, detected("mhd", new CanProtocol(), 2));
        assertEquals(notSupported, detected("dcan_usb_interface", new CanProtocol(), 3));
        assertEquals(notSupported, detected("bluetooth", new KlineProtocol(), 1));

        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.PURCHASE_ADAPTER_URL), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storedProtocolPicksTheBusAndUnansweredCanDetectionRetriesOnKlineOnlyOnAutomatic() throws InterruptedException {
        String carError = activity.getString(R.string.car_connection_error_message);
        // the simulated car answers on CAN only: on K-line its detection fails for good
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("protocol", "kline").apply();
        pickAndContinue("sim");
        run();
        assertTrue(App.getInstance().getAdapter().protocol instanceof KlineProtocol);
        assertEquals(carError, text(dialog(), android.R.id.message));

        App.getInstance().setAdapterTypeName("sim");
        Adapter sim = App.getInstance().getAdapter();
        new InterfaceDetectionCallback(new ConnectionCallback(activity, new CanProtocol(), "can", null)).onError(new Exception());
        run();
        assertNull(sim.protocol);
        assertEquals(carError, text(dialog(), android.R.id.message));

        new InterfaceDetectionCallback(new ConnectionCallback(activity, new CanProtocol(), "automatic", null)).onError(new Exception());
        run();
        assertTrue(sim.protocol instanceof KlineProtocol);
        assertEquals(carError, text(dialog(), android.R.id.message));
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void connectionErrorsShowTheirRecovery() {
        pickAndContinue("dcan_usb_interface");
        Adapter first = App.getInstance().getAdapter();
        assertEquals("No USB adapter", text(dialog(), androidx.appcompat.R.id.alertTitle));
        assertEquals("Connect the USB adapter and try again.", text(dialog(), android.R.id.message));
        assertEquals(activity.getString(R.string.retry), dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNotSame(first, App.getInstance().getAdapter());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        pickAndContinue("bluetooth");
        assertEquals("Bluetooth disabled", text(dialog(), androidx.appcompat.R.id.alertTitle));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothPermissionDeniedForGoodOffersTheAppSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pickAndContinue("bluetooth");
        shadowOf(activity).getNextStartedActivity();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, permissions[0]);

        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied_bluetooth_settings), text(dialog(), android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:io.raldelor.bimmerlink", settings.getDataString());
    }

    @Test
    public void severalPairedAdaptersOfferTheChoiceAndConnectTheChosenOne() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LinkedHashSet<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String name : new String[]{"OBDII", "V-LINK", "Headset"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + paired.size());
            shadowOf(device).setName(name);
            paired.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        BluetoothSocket socket = paired.iterator().next().createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).blockConnect();

        pickAndContinue("bluetooth");
        ListView choice = dialog().getListView();
        assertEquals(2, choice.getCount());
        int position = choice.getItemAtPosition(0).equals("V-LINK") ? 0 : 1;
        shadowOf(choice).performItemClick(position);
        press(DialogInterface.BUTTON_POSITIVE);

        BluetoothSocketAdapter adapter = (BluetoothSocketAdapter) App.getInstance().getAdapter();
        assertEquals("V-LINK", ((ConnectionCallback) adapter.connectionCallback).device.getName());
        assertEquals(BluetoothTransport.STATE_CONNECTING, adapter.transport.getState());
        for (int i = 0; i < 200 && !socket.isConnected(); i++) {
            Thread.sleep(5);
        }
        assertTrue(socket.isConnected());
        adapter.disconnect();
    }
}
