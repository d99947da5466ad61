/*
 * Forwards connection events, which other threads post as Message codes, to one
 * ConnectionListener. The listener is called on whichever thread runs this Handler's looper. Codes
 * that are not listed are ignored.
 */
package adapter;

import android.os.Handler;
import android.os.Message;

public class MessageDispatcher extends Handler {

    public ConnectionListener listener;
    /**
     * DISCONNECTED is -1, so the codes do not have to be contiguous. Each code must stay distinct
     * for the switch to route correctly.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = -1;
    public static final int MESSAGE_RCVD = 2;
    public static final int CONNECTION_LOST = 3;
    public static final int CONNECT_FAILED = 4;

    public interface ConnectionListener {
        public void onConnected();
        public void onDisconnected();
        public void onMessage(String message);
        public void onConnectionLost();
        public void onConnectFailed();
    }

    public MessageDispatcher(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what)
        {
            case CONNECTED:
                listener.onConnected();
                break;
            case CONNECTION_LOST:
                listener.onConnectionLost();
                break;
            case CONNECT_FAILED:
                listener.onConnectFailed();
                break;
            case DISCONNECTED:
                listener.onDisconnected();
                break;
            case MESSAGE_RCVD:
                // MESSAGE_RCVD messages must carry the received text as a String in obj. Anything
                // else there would fail the cast.
                listener.onMessage((String) message.obj);
                break;
        }
    }

}
