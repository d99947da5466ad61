package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.raldelor.bimmerlink.communication.adapter.exceptions.AdapterException;
import logging.Logger;

public abstract class BluetoothLeAdapter extends BluetoothSocketAdapter {
    public BleAdapter bleAdapter;

    public BluetoothLeAdapter(Context context) {
        super(context);
        bleAdapter = new BleAdapter(context);
    }

    @Override
    protected void connectDevice(BluetoothDevice device) {
        bleAdapter.connect(device)
                .useAutoConnect(false)
                .retry(3, 100)
                .done(connected -> resetProtocol(new ProtocolCallback() {
                    @Override public void onSuccess() {
                        connectionCallback.onConnected();
                    }

                    @Override public void onFailure(Exception e) {
                        connectionCallback.onConnectFailed(e);
                    }
                }))
                .fail((failed, status) -> connectionCallback.onConnectFailed(new AdapterException("Bluetooth LE connection failed (" + status + ")")))
                .enqueue();
    }

    @Override
    public void send(String message, final RawResponseCallback callback) {
        if (!isConnected()) {
            callback.onError(new AdapterException("Not connected"));
            return;
        }

        Logger.debug("Sending: %s", message);
        bleAdapter.write((message + "\r").getBytes(), new BleAdapter.BleResponseCallback() {
            @Override
            public void onResponse(String response) {
                callback.onResponse(response);
            }

            @Override
            public void onError(Exception err) {
                callback.onError(err);
            }
        });
    }

    @Override
    public void disconnect() {
        bleAdapter.disconnect().enqueue();
    }

    @Override
    public boolean isConnected() {
        return bleAdapter.isReady();
    }
}
