package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;

import protocol.DiagResponse;
import command.Completion;
import initialization.InitParams;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ENETAdapterException;
import logging.Logger;
import protocol.Request;
import protocols.ProtocolProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class EnetCableAdapter extends Adapter {
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    private BroadcastDiscoverTask discoverTask;
    private DiagMessageTask messageTask;

    public EnetCableAdapter(Context context) {
        super(context);
    }

    @Override
    public void connect(BluetoothDevice device, ProtocolProvider protocol, final ConnectionCallback callback) {
        this.protocol = protocol;

        InetAddress broadcastAddress;
        try {
            broadcastAddress = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("enet_broadcast_address", "169.254.255.255"));
        } catch (UnknownHostException e) {
            callback.onConnectFailed(e);
            return;
        }

        discoverTask = new BroadcastDiscoverTask(context, broadcastAddress, new BroadcastDiscoverTask.DiscoveryCallback() {
            @Override
            public void onError(Exception err) {
                Logger.d("ENET discovery failed (" + err.getMessage() + ")");
                callback.onConnectFailed(err);
            }

            @Override
            public void onFound(Socket found) {
                socket = found;
                try {
                    outputStream = new DataOutputStream(socket.getOutputStream());
                    inputStream = new DataInputStream(socket.getInputStream());
                } catch (IOException e) {
                    callback.onConnectFailed(e);
                    return;
                }
                callback.onConnected();
            }
        });
        discoverTask.execute();
    }

    @Override
    public void disconnect() {
        if (discoverTask != null) {
            discoverTask.cancel(true);
        }
        if (messageTask != null) {
            messageTask.cancel(true);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void send(String message, RawResponseCallback callback) {
        callback.onError(new ENETAdapterException("ENET adapters take no AT commands"));
    }

    @Override
    public void sendAndValidate(InitParams params, Completion completion) {
        completion.onSuccess();
    }

    @Override
    public void sendWithProtocol(Request request, final MessageCallback callback) {
        messageTask = new DiagMessageTask(request, outputStream, inputStream, new DiagMessageTask.DiagResultCallback() {
            @Override
            public void onResponse(DiagResponse response) {
                callback.onResponse(response);
            }

            @Override
            public void onError(Exception err) {
                callback.onError(err);
            }
        });
        messageTask.execute();
    }
}
