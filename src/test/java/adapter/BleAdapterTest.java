package adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
public class BleAdapterTest {
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGattCharacteristic notify;
    private BluetoothGattCharacteristic write;
    private byte[] lastWritten;

    // The ELM327's GATT service: the app writes commands to one characteristic, answers come as notifications
    // on the other, in pieces of at most 20 bytes
    private void playGattServer(BluetoothDevice device, Elm327 elm) {
        if (shadowOf(device).getBluetoothGatts().isEmpty()) {
            return;
        }
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt server = shadowOf(gatt);
        if (notify == null) {
            BluetoothGattService service = new BluetoothGattService(BleAdapter.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = new BluetoothGattCharacteristic(BleAdapter.notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            write = new BluetoothGattCharacteristic(BleAdapter.writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            server.addDiscoverableService(service);
            server.allowCharacteristicNotification(notify);
            server.notifyConnection(device.getAddress());
        }
        if (write.getValue() != null && write.getValue() != lastWritten) {
            lastWritten = write.getValue();
            byte[] answer = elm.answer(new String(lastWritten).trim()).getBytes();
            for (int i = 0; i < answer.length; i += 20) {
                server.getGattCallback().onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length)));
            }
        }
    }

    @Test
    public void veepeakOverGattCarriesRequests() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        shadowOf(device).setName("VEEPEAK");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Elm327 elm = new Elm327();
        elm.answers.put("0322F190", "F1 10 09 62 F1 90 41 42\rF1 21 43 44 45 46 00 00");

        App.getInstance().setAdapterTypeName("veepeak");
        Events events = new Events();
        events.device = () -> playGattServer(device, elm);
        // as ConnectActivity.tryProtocol does
        App.getInstance().getAdapter().disconnect();
        App.getInstance().getAdapter().connect(null, new CanProtocol(), events);
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90}), events);
        assertEquals("62F190414243444546", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        assertEquals("0322F190", elm.received.get(elm.received.size() - 1));
    }
}
