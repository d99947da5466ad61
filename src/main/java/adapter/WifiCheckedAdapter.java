/*
 * Puts a WiFi check in front of the inherited connect. When WiFi is off, the callback gets
 * onFailure with a WIFI_DISABLED ConnectionException and the superclass never attempts a
 * connection; otherwise connect proceeds unchanged.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import protocols.ProtocolProvider;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import logging.Logger;

public class WifiCheckedAdapter extends EnetCableAdapter {

    public WifiCheckedAdapter(Context context) {
        super(context);
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider protocol, final ConnectionCallback callback) {
        final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            Logger.d("WiFi disabled");
            callback.onFailure(new ConnectionException(ConnectionException.Type.WIFI_DISABLED));
            return;
        }

        super.connect(device, protocol, callback);
    }
}
