package adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ENETAdapterException;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
public class EnetCableAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Request vinRead = new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90});

    // The gateway reads the request, then answers with what the test gives it
    private static void answer(Socket gateway, String answer) throws Exception {
        byte[] request = new byte[11];
        new DataInputStream(gateway.getInputStream()).readFully(request);
        assertEquals("000000050001F41222F190", AdapterUtils.toHex(request));
        gateway.getOutputStream().write(AdapterUtils.hexToBytes(answer));
    }

    @Test
    public void enetCableFindsTheGatewayAndCarriesRequests() throws Exception {
        DatagramSocket discovery = new DatagramSocket(6811, InetAddress.getLoopbackAddress());
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("enet_broadcast_address", "127.0.0.1").putInt("enet_port", server.getLocalPort()).apply();
        App.getInstance().setAdapterTypeName("enet_cable");
        Adapter adapter = App.getInstance().getAdapter();
        Events events = new Events();
        adapter.connect(null, new CanProtocol(), events);

        DatagramPacket probe = new DatagramPacket(new byte[16], 16);
        discovery.receive(probe);
        assertEquals("000000000011", AdapterUtils.toHex(probe.getData(), 0, probe.getLength()));
        discovery.send(new DatagramPacket(new byte[]{0, 0, 0, 0, 0, 0x11}, 6, probe.getSocketAddress()));
        discovery.close();
        Socket gateway = server.accept();
        assertEquals("connected", events.next());

        // ack, then "response pending", then the answer
        adapter.sendWithProtocol(vinRead, events);
        answer(gateway, "000000050002F41222F190" + "00000005000112F47F2278" + "00000007000112F462F1904142");
        assertEquals("62F1904142", AdapterUtils.toHex(((AckResponse) events.next()).getData()));

        adapter.sendWithProtocol(vinRead, events);
        answer(gateway, "000000050002F41222F191");
        assertEquals("Invalid ack message", ((ENETAdapterException) events.next()).getMessage());
        adapter.sendWithProtocol(vinRead, events);
        answer(gateway, "000000050001F41222F190");
        assertEquals("Invalid ack message type", ((ENETAdapterException) events.next()).getMessage());
        adapter.sendWithProtocol(vinRead, events);
        answer(gateway, "000000050002F41222F190");
        assertEquals("No diag message received", events.nextError());
        adapter.disconnect();
    }

    @Test
    public void wifiCheckedTypeReportsWifiDisabled() {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        App.getInstance().setAdapterTypeName("enet_wifi");
        Events events = new Events();
        App.getInstance().getAdapter().connect(null, new CanProtocol(), events);
        assertEquals(ConnectionException.Type.WIFI_DISABLED, ((ConnectionException) events.next()).getType());
    }
}
