package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import parsing.AdapterUtils;
import ecu.EcuSession;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
public class SocketAdapterTest {
    private final Request vinRead = new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90});

    private static int refusedPort() throws Exception {
        ServerSocket refused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        refused.close();
        return refused.getLocalPort();
    }

    private static void connect(String type, int mhdPort, int secondPort, Events events) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mhd_adapter_host", "127.0.0.1").putInt("mhd_adapter_port", mhdPort)
                .putString("wifi_adapter_host", "127.0.0.1").putInt("wifi_adapter_port", secondPort).apply();
        App.getInstance().setAdapterTypeName(type);
        App.getInstance().getAdapter().connect(null, new CanProtocol(), events);
    }

    // The first address (MHD's) refuses; the adapter is found at the second one
    private KwpDevice connect(String type, boolean echo, Events events) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        connect(type, refusedPort(), server.getLocalPort(), events);
        Socket socket = server.accept();
        KwpDevice device = new KwpDevice(socket.getInputStream(), socket.getOutputStream(), echo);
        device.answers.put("FDFD", "FD01");
        device.answers.put("0000", "0001");
        return device;
    }

    @Test
    public void mhdAdapterEchoesAndCarriesRequests() throws Exception {
        Events events = new Events();
        KwpDevice device = connect("mhd", true, events);
        device.answers.put("22F190", "7F2278 62F1904142");
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(vinRead, events);
        assertEquals("62F1904142", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        assertEquals(Arrays.asList("FDFD", "0000", "22F190"), device.received);
    }

    @Test
    public void mhdAdapterPreparesAnEcuSessionStep() throws Exception {
        Events events = new Events();
        connect("mhd", true, events);
        assertEquals("connected", events.next());
        // the ECU scan of a K-line car starts by preparing the adapter
        new EcuSession(App.getInstance().getAdapter()).loadScanCache(events);
        assertEquals(new ArrayList<>(), events.next());
    }

    @Test
    public void connectedOnlyFromConnectToDisconnect() throws Exception {
        Events events = new Events();
        connect("mhd", true, events);
        Adapter adapter = App.getInstance().getAdapter();
        assertFalse(adapter.isConnected());
        assertEquals("connected", events.next());
        assertTrue(adapter.isConnected());
        adapter.disconnect();
        assertFalse(adapter.isConnected());
    }

    @Test
    public void withoutEchoTheRequestIsRetriedAndAnswersAreChecked() throws Exception {
        Events events = new Events();
        KwpDevice device = connect("xhp", false, events);
        device.answers.put("22F190", "=83F11262F190FF");
        device.answers.put("22F191", "=83F11362F19169");
        assertEquals("connected", events.next());
        assertEquals(Arrays.asList("FDFD", "FDFD", "0000"), device.received);

        App.getInstance().getAdapter().sendWithProtocol(vinRead, events);
        assertEquals("Invalid checksum", events.nextError());
        App.getInstance().getAdapter().sendWithProtocol(new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x91}), events);
        assertEquals("Invalid response source address", events.nextError());
    }

    @Test
    public void noAdapterAtEitherAddressIsReported() throws Exception {
        Events events = new Events();
        connect("thor", refusedPort(), refusedPort(), events);
        assertEquals(ConnectionException.Type.WIFI_CONNECTION_ERROR, ((ConnectionException) events.next()).getType());
    }
}
