/*
 * Opens a TCP socket to a network adapter, trying two host/port pairs from default shared
 * preferences in turn, each with a three-second connect timeout. The first pair comes from
 * mhd_adapter_host/mhd_adapter_port and the second from wifi_adapter_host/wifi_adapter_port, with
 * the shown defaults when unset. doInBackground stores the socket or the error in fields, and
 * onPostExecute hands it to the callback on the main thread.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnectTask extends AsyncTask {
    private SocketConnectCallback callback;
    private SharedPreferences preferences;
    Socket socket;
    Exception error;

    public interface SocketConnectCallback {
        void onError(Exception err);
        void onConnected(Socket socket);
    }

    public SocketConnectTask(Context context, SocketConnectCallback cb) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        callback = cb;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Try to open socket to the first adapter address
        Socket ediabasSocket = new Socket();
        try {
            InetSocketAddress mhdAddress = new InetSocketAddress(preferences.getString("mhd_adapter_host", "192.168.4.1"), preferences.getInt("mhd_adapter_port", 23));
            ediabasSocket.connect(mhdAddress, 3*1000);
        } catch (IOException e) {
            try {
                // Each attempt uses a fresh Socket; the one that failed is closed first.
                ediabasSocket.close();
            } catch (IOException e2) {}

            // Open socket failed; try the second adapter address
            ediabasSocket = new Socket();
            try {
                InetSocketAddress wifiAddress = new InetSocketAddress(preferences.getString("wifi_adapter_host", "192.168.0.10"), preferences.getInt("wifi_adapter_port", 35000));
                ediabasSocket.connect(wifiAddress, 3*1000);
            } catch (IOException e2) {
                try {
                    ediabasSocket.close();
                } catch (IOException e3) { }
                // When both attempts fail, the first attempt's exception is reported, not the
                // second's.
                error = e;
                return null;
            }
        }
        socket = ediabasSocket;
        return socket;
    }

    @Override
    protected void onPostExecute(Object obj) {
        // Reached only when no attempt set error, so socket is the connected one.
        super.onPostExecute(obj);
        if (error != null) {
            callback.onError(error);
            return;
        }
        callback.onConnected(socket);
    }
}
