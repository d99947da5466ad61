package adapter;

import android.os.AsyncTask;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class CommandTask extends AsyncTask {
    public interface ResultListener {
        void onResult(String result);
        void onError(Exception error);
    }

    public static int writeTimeoutMs = 100;
    public static int responseTimeoutMs = 10000;

    private UsbSerialPort port;
    private String command;
    private ResultListener listener;
    private Exception error;

    public CommandTask(UsbSerialPort port, String command, ResultListener listener) {
        this.port = port;
        this.command = command;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            port.write(command.getBytes(), writeTimeoutMs);

            // Read until the adapter's prompt
            StringBuilder response = new StringBuilder();
            byte[] readBuffer = new byte[4096];
            long timeoutTime = System.currentTimeMillis() + responseTimeoutMs;
            while (response.length() == 0 || response.charAt(response.length() - 1) != '>') {
                if (isCancelled()) {
                    return null;
                }
                if (System.currentTimeMillis() > timeoutTime) {
                    error = new Exception("Timed out reading response");
                    return null;
                }
                int length = port.read(readBuffer, responseTimeoutMs);
                response.append(new String(readBuffer, 0, length));
            }
            return response.toString();
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != null) {
            listener.onError(error);
            return;
        }
        listener.onResult((String) result);
    }
}
