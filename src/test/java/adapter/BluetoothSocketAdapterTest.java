package adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.exceptions.BluetoothInterfaceException;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;
import protocols.KlineProtocol;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSocketAdapterTest {
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    private BluetoothDevice paired(String... names) {
        HashSet<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(bluetooth).setBondedDevices(devices);
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return devices.iterator().next();
    }

    private Events connect(String type, BluetoothDevice device) {
        App.getInstance().setAdapterTypeName(type);
        Events events = new Events();
        App.getInstance().getAdapter().connect(device, new CanProtocol(), events);
        return events;
    }

    @Test
    public void elm327OverRfcommCarriesSingleAndMultiFrameRequests() throws Exception {
        BluetoothDevice device = paired("OBDII", "Headset");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Elm327 elm = new Elm327(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        elm.answers.put("0322F190", "F1 10 09 62 F1 90 41 42\rF1 21 43 44 45 46 00 00");
        elm.answers.put("100A2EF1900102 1", "F1 30 00 00 00 00 00 00");
        elm.answers.put("210304050607", "F1 03 7F 2E 78 00 00 00\rF1 03 6E F1 90 00 00 00");

        Events events = connect("bluetooth", null);
        assertEquals("connected", events.next());
        Adapter adapter = App.getInstance().getAdapter();
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90}), events);
        assertEquals("62F190414243444546", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        adapter.sendWithProtocol(new Request((byte) 0x40, new byte[]{0x2E, (byte) 0xF1, (byte) 0x90, 1, 2, 3, 4, 5, 6, 7}), events);
        assertEquals("6EF190", AdapterUtils.toHex(((AckResponse) events.next()).getData()));

        assertEquals(Arrays.asList("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP6", "ATAL", "ATCAF0", "ATCFC1",
                "ATSH6F1", "ATCEA12", "ATCRA612", "ATFCSH6F1", "ATFCSD12300000", "ATFCSM1",
                "0322F190", "ATSH6F1", "ATCEA40", "ATCRA640", "ATFCSH6F1", "ATFCSD40300000", "ATFCSM1",
                "100A2EF1900102 1", "210304050607"), elm.received);
    }

    @Test
    public void klineAnswersAreCheckedForLengthAndChecksum() throws Exception {
        BluetoothDevice device = paired("vLinker MC-Android");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Elm327 elm = new Elm327(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        elm.answers.put("22F190", "83 F1 12 62 F1 90 69");
        elm.answers.put("22F191", "80 F1 12 03 62 F1 91 69");
        elm.answers.put("22F192", "83 F1 12 62 F1 92 6B 00");
        // the length byte counts up to 255 data bytes, and a reply too short to hold it is rejected
        elm.answers.put("22F194", "80 F1 12 80 62 F1 94" + " 00".repeat(125) + " EA");
        elm.answers.put("22F195", "80 F1 12");

        App.getInstance().setAdapterTypeName("vlinker_bluetooth");
        Adapter adapter = App.getInstance().getAdapter();
        Events events = new Events();
        adapter.connect(device, new KlineProtocol(), events);
        assertEquals("connected", events.next());
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90}), events);
        assertEquals("62F190", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x91}), events);
        assertEquals("Invalid checksum", events.nextError());
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x92}), events);
        assertEquals("Invalid data length", events.nextError());
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x93}), events);
        assertEquals("Received adapter error response", events.nextError());
        assertEquals(Arrays.asList("ATZ", "ATE0", "ATL0", "ATS1", "ATH1", "ATSP5", "ATKW0", "ATSH8012F1", "22F190"),
                elm.received.subList(0, 9));
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x94}), events);
        assertEquals("62F194" + "00".repeat(125), AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        adapter.sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x95}), events);
        assertEquals("Invalid data length", events.nextError());
    }

    @Test
    public void connectReportsWhatStandsInTheWay() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(ConnectionException.Type.BL_NOT_AVAILABLE, ((ConnectionException) connect("bluetooth", null).next()).getType());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        assertEquals(ConnectionException.Type.BL_DISABLED, ((ConnectionException) connect("bluetooth", null).next()).getType());

        shadowOf(bluetooth).setEnabled(true);
        assertEquals(BluetoothInterfaceException.MISSING_PERMISSION,
                ((BluetoothInterfaceException) connect("obdlink_bluetooth", null).next()).getErrorCode());

        paired("OBDII", "VEEPEAK");
        assertEquals(ConnectionException.Type.BL_NO_PAIRED_SUPPORTED_DEVICES_FOUND,
                ((ConnectionException) connect("unicarscan_bluetooth", null).next()).getType());
        assertEquals(2, ((ArrayList<?>) connect("bluetooth", null).next()).size());

        paired("vLinker MC-IOS");
        assertEquals(ConnectionException.Type.BL_PAIRED_IOS_DEVICE_FOUND,
                ((ConnectionException) connect("vlinker_bluetooth", null).next()).getType());

        BluetoothDevice obdlink = paired("OBDLink MX 12345");
        BluetoothSocket socket = obdlink.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Elm327 elm = new Elm327(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        elm.answers.put("ATZ", "OBDII v2.1");
        assertEquals("Invalid response string.", connect("obdlink_bluetooth", null).nextError());
        assertEquals(Arrays.asList("ATZ"), elm.received);
    }
}
