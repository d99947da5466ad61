/*
 * Runs a TCP client on its own thread and forwards every connection event and every received chunk
 * of data to a MessageDispatcher. run connects to the host and port stored in the shared
 * preferences, then loops on blocking reads until running is cleared or the socket fails. send
 * writes to the socket directly from the caller's thread, and close stops the loop by clearing
 * running and closing the socket. socket and writer are shared between the reader thread and
 * callers of send and close.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import logging.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TcpClient implements Runnable {

    public MessageDispatcher handler;
    public PrintWriter writer;
    public boolean running;
    public Socket socket;
    private SharedPreferences preferences;

    public TcpClient(Context context, MessageDispatcher handler) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.handler = handler;
        // The relaxed StrictMode policy applies to the thread that builds the client. It lets
        // send, which writes to the socket directly, be called from that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public void close() {
        // running is cleared before the socket is closed. The blocked read in run then fails with
        // a closed-socket error, and run returns without posting anything.
        running = false;

        if (socket == null) {
            return;
        }

        try {
            if (writer != null) {
                writer.flush();
                writer.close();
            }

            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        if (socket == null) {
            return false;
        }

        return socket.isConnected() && !socket.isClosed();
    }

    public void send(String message) {
        if (socket == null) {
            return;
        }

        // Messages sent before connect has finished, or after the writer has gone, are dropped
        // without any error.
        if (!socket.isConnected()) {
            return;
        }

        if (writer == null) {
            return;
        }

        writer.write(message);
        // The writer was created with autoflush, but autoflush applies only to println and similar
        // calls, not to write. The explicit flush is what pushes each message out.
        writer.flush();
    }

    @Override
    public void run() {
        try {
            socket = new Socket();
            // Host and port come from preferences, with built-in defaults. The connect attempt
            // gives up after 3000 ms, which raises SocketTimeoutException and is reported as
            // CONNECT_FAILED.
            socket.connect(new InetSocketAddress(preferences.getString("wifi_adapter_host", "192.168.0.10"), preferences.getInt("wifi_adapter_port", 35000)), 3000);
            running = true;

            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            // CONNECTED is posted only after the writer exists, so a listener that calls send from
            // onConnected finds it ready.
            handler.sendEmptyMessage(MessageDispatcher.CONNECTED);
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[2048];

            while (running) {
                // at end of stream read() returns -1, which makes write() throw IndexOutOfBoundsException
                responseStream.write(readBuffer, 0, socket.getInputStream().read(readBuffer));
                // Each read is posted as a separate MESSAGE_RCVD. TCP does not keep message
                // boundaries, so one reply can arrive split across several messages, or several
                // replies in one.
                String response = new String(responseStream.toByteArray());
                Message msg = new Message();
                msg.obj = response;
                msg.what = MessageDispatcher.MESSAGE_RCVD;
                handler.sendMessage(msg);
                responseStream.reset();
            }
        } catch (ConnectException e) {
            Logger.d("Connection failed (" + e.getMessage() + ")");
            handler.sendEmptyMessage(MessageDispatcher.CONNECT_FAILED);
        } catch (SocketException e) {
            Logger.d("Connection failed (" + e.getMessage() + ")");

            // A SocketException whose message mentions "closed" is treated as a close made on
            // purpose through close, and no event is posted. Any other SocketException is reported
            // as CONNECTION_LOST.
            if (e.getMessage().contains("closed")) {
                return;
            }
            handler.sendEmptyMessage(MessageDispatcher.CONNECTION_LOST);
        } catch (SocketTimeoutException e) {
            Logger.d("Connection failed (" + e.getMessage() + ")");
            handler.sendEmptyMessage(MessageDispatcher.CONNECT_FAILED);
        } catch (UnknownHostException e) {
            Logger.d("Connection failed (" + e.getMessage() + ")");
            handler.sendEmptyMessage(MessageDispatcher.CONNECT_FAILED);
        } catch (IndexOutOfBoundsException e) {
            // When the peer closes the stream, the read loop ends here and DISCONNECTED is posted.
            handler.sendEmptyMessage(MessageDispatcher.DISCONNECTED);
        } catch (IOException e) {
            Logger.d("Connection failed (" + e.getMessage() + ")");
            handler.sendEmptyMessage(MessageDispatcher.DISCONNECTED);
        } finally {
            // The writer and socket are closed again on every exit path, including after close has
            // already closed them.
            if (socket != null) {
                try {
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }

                    socket.close();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
    }

}
