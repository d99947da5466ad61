package adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
public class WifiAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Request vinRead = new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90});

    private Events connect(String type, ServerSocket server) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("wifi_adapter_host", "127.0.0.1").putInt("wifi_adapter_port", server.getLocalPort()).apply();
        App.getInstance().setAdapterTypeName(type);
        Events events = new Events();
        App.getInstance().getAdapter().connect(null, new CanProtocol(), events);
        return events;
    }

    @Test
    public void elm327AndVLinkerOverTcpCarryRequests() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Events events = connect("wifi", server);
        Socket socket = server.accept();
        Elm327 elm = new Elm327(socket.getInputStream(), socket.getOutputStream());
        elm.answers.put("0322F190", "F1 05 62 F1 90 41 42 00");
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(vinRead, events);
        assertEquals("62F1904142", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        App.getInstance().getAdapter().disconnect();

        // vLinker: the adapter segments and joins messages itself (CAN auto formatting on)
        events = connect("vlinker_wifi", server);
        socket = server.accept();
        elm = new Elm327(socket.getInputStream(), socket.getOutputStream());
        elm.answers.put("22F190", "009\r0: 62 F1 90 41 42 43\r1: 44 45 46 00 00 00 00");
        elm.answers.put("3E80 0", "");
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(vinRead, events);
        assertEquals("62F190414243444546", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        assertEquals(Arrays.asList("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP6", "ATAL", "ATCAF1", "ATCFC1",
                "ATSH6F1", "ATCEA12", "ATCRA612", "ATFCSH6F1", "ATFCSD12300000", "ATFCSM1", "22F190"), elm.received);
        // a request that expects no answer is sent too
        App.getInstance().getAdapter().sendWithProtocol(new Request((byte) 0x12, new byte[]{0x3E, (byte) 0x80}, true), events);
        assertEquals("none", events.next());
        assertEquals("3E80 0", elm.received.get(elm.received.size() - 1));
    }

    @Test
    public void connectFailuresAreReported() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.close();
        assertEquals(ConnectionException.Type.WIFI_CONNECTION_ERROR, ((ConnectionException) connect("wifi", server).next()).getType());

        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(ConnectionException.Type.WIFI_DISABLED, ((ConnectionException) connect("vlinker_wifi", server).next()).getType());
    }
}
