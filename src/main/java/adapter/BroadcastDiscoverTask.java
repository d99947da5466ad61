/*
 * Finds a network adapter by broadcasting a six-byte UDP probe to port 6811 on the given address
 * and waiting up to five seconds for the first reply. It then opens a TCP connection to the sender
 * of that reply on the port stored under "enet_port" in default shared preferences, or 6801 if
 * unset. All network work runs in doInBackground. The socket or the first failure is kept in
 * fields, and onPostExecute delivers it to the callback on the main thread.
 */
package adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

public class BroadcastDiscoverTask extends AsyncTask {
    private DiscoveryCallback callback;
    private Context context;
    /**
     * Filled by doInBackground and read by onPostExecute; error takes precedence over socket.
     */
    InetAddress broadcastAddress;
    Socket socket;
    Exception error;

    public interface DiscoveryCallback {
        void onError(Exception err);
        void onFound(Socket socket);
    }

    public BroadcastDiscoverTask(Context context, InetAddress addr, DiscoveryCallback cb) {
        this.context = context;
        broadcastAddress = addr;
        callback = cb;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        DatagramSocket udpSocket = null;
        try {
            // Build probe packet
            byte[] probe = new byte[]{0, 0, 0, 0, 0, 17};
            DatagramPacket probePkt = new DatagramPacket(probe, probe.length, broadcastAddress, 6811);

            // Create socket
            udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(true);
            udpSocket.setReuseAddress(true);
            // A receive that waits longer than 5000 ms throws SocketTimeoutException, an
            // IOException, which is reported as the task's error.
            udpSocket.setSoTimeout(5 * 1000);

            // Send probe
            udpSocket.send(probePkt);
        } catch (IOException e) {
            if (udpSocket != null) {
                udpSocket.close();
            }
            error = e;
            return null;
        }
        // Cancellation returns null without setting error; a cancelled AsyncTask does not call
        // onPostExecute.
        if (isCancelled()) {
            return null;
        }

        // Receive response
        byte[] recvBuf = new byte[512];
        DatagramPacket recvPkt = new DatagramPacket(recvBuf, recvBuf.length);
        try {
            // Only the first reply is read, and only its source address is used, not its contents.
            udpSocket.receive(recvPkt);
            udpSocket.close();
        } catch (IOException e) {
            udpSocket.close();
            error = e;
            return null;
        }
        if (isCancelled()) {
            return null;
        }

        // Connect socket to the responding address
        try {
            // getHostName may do a reverse lookup before connecting; the port falls back to 6801
            // when no preference is stored.
            socket = new Socket(recvPkt.getAddress().getHostName(), PreferenceManager.getDefaultSharedPreferences(context).getInt("enet_port", 6801));
            return socket;
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        if (error != null) {
            callback.onError(error);
            return;
        }
        // Reached only when no step set error.
        callback.onFound(socket);
    }
}
