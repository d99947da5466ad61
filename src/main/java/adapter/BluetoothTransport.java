package adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Message;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothTransport {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final MessageDispatcher handler;
    private BluetoothSocket socket;
    private int state = STATE_NONE;

    public BluetoothTransport(Context context, MessageDispatcher handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    public void connect(final BluetoothDevice device) {
        stop();
        synchronized (this) {
            state = STATE_CONNECTING;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket connecting = null;
                try {
                    connecting = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    synchronized (BluetoothTransport.this) {
                        socket = connecting;
                    }
                    connecting.connect();
                } catch (IOException e) {
                    synchronized (BluetoothTransport.this) {
                        if (socket != connecting) {
                            // stopped while connecting
                            return;
                        }
                        socket = null;
                        state = STATE_NONE;
                    }
                    Logger.debug("Bluetooth connection failed (%s)", e.getMessage());
                    handler.sendEmptyMessage(MessageDispatcher.CONNECT_FAILED);
                    return;
                }

                synchronized (BluetoothTransport.this) {
                    if (socket != connecting) {
                        return;
                    }
                    state = STATE_CONNECTED;
                }
                handler.sendEmptyMessage(MessageDispatcher.CONNECTED);
                read(connecting);
            }
        }).start();
    }

    private void read(BluetoothSocket connected) {
        byte[] buffer = new byte[1024];
        try {
            InputStream input = connected.getInputStream();
            while (true) {
                int length = input.read(buffer);
                if (length < 0) {
                    throw new IOException("End of stream");
                }
                Message message = handler.obtainMessage(MessageDispatcher.MESSAGE_RCVD, new String(buffer, 0, length));
                handler.sendMessage(message);
            }
        } catch (IOException e) {
            synchronized (this) {
                if (socket != connected) {
                    // closed by stop()
                    return;
                }
                socket = null;
                state = STATE_NONE;
            }
            Logger.debug("Bluetooth connection lost (%s)", e.getMessage());
            handler.sendEmptyMessage(MessageDispatcher.CONNECTION_LOST);
        }
    }

    public void write(byte[] data) {
        BluetoothSocket connected;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            connected = socket;
        }
        try {
            connected.getOutputStream().write(data);
        } catch (IOException e) {
            Logger.debug("Bluetooth write failed (%s)", e.getMessage());
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        state = STATE_NONE;
    }
}
