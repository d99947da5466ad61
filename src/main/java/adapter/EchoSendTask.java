package adapter;

import android.os.AsyncTask;

import protocol.DiagResponse;
import protocol.AckResponse;
import parsing.AdapterUtils;
import io.raldelor.bimmerlink.communication.adapter.exceptions.MHDAdapterInvalidEchoException;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EchoSendTask extends AsyncTask {
    public interface SendCallback {
        void onResponse(DiagResponse response);
        void onError(Exception err);
    }

    public static int echoTimeoutMs = 1000;
    public static int responseTimeoutMs = 3000;
    public static int pendingTimeoutMs = 7000;

    private byte[] data;
    private Boolean skipResponse;
    private Boolean echo;
    private DataOutputStream output;
    private DataInputStream input;
    private SendCallback callback;

    private ByteArrayOutputStream buffer;
    private Exception error;

    public EchoSendTask(byte[] data, Boolean skipResponse, Boolean echo, DataOutputStream output, DataInputStream input, SendCallback callback) {
        this.data = data;
        this.skipResponse = skipResponse;
        this.echo = echo;
        this.output = output;
        this.input = input;
        this.callback = callback;
    }

    private byte checksum(byte[] bytes) {
        byte checksum = 0;
        for (byte b : bytes) {
            checksum += b;
        }
        return checksum;
    }

    private byte[] readBytes(int length, int timeoutMs) throws IOException {
        long timeoutTime = System.currentTimeMillis() + timeoutMs;
        byte[] readBuffer = new byte[4096];
        while (buffer.size() < length) {
            if (isCancelled() || System.currentTimeMillis() > timeoutTime) {
                return null;
            }
            if (input.available() == 0) {
                continue;
            }
            int nbytes = input.read(readBuffer);
            if (nbytes < 0) {
                throw new IOException("Connection closed");
            }
            buffer.write(readBuffer, 0, nbytes);
        }

        byte[] all = buffer.toByteArray();
        buffer = new ByteArrayOutputStream();
        buffer.write(all, length, all.length - length);
        return Arrays.copyOfRange(all, 0, length);
    }

    private DiagResponse readResponse(byte source, int timeoutMs) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = readBytes(3, timeoutMs);
        if (header == null) {
            error = new Exception("No response header received");
            return null;
        }
        message.write(header);

        if ((header[0] & 0xC0) != 0x80) {
            error = new Exception("Invalid response header");
            return null;
        }
        if (header[1] != (byte) 0xF1) {
            error = new Exception("Invalid response target address");
            return null;
        }
        if (header[2] != source) {
            error = new Exception("Invalid response source address");
            return null;
        }

        int length = header[0] & 0x3F;
        if (length == 0) {
            byte[] lengthByte = readBytes(1, responseTimeoutMs);
            if (lengthByte == null) {
                error = new Exception("No length byte received");
                return null;
            }
            message.write(lengthByte);
            length = lengthByte[0] & 0xFF;
        }

        byte[] payload = readBytes(length + 1, responseTimeoutMs);
        if (payload == null) {
            error = new Exception("No response data received");
            return null;
        }
        message.write(payload);

        byte[] bytes = message.toByteArray();
        Logger.d("Received: " + AdapterUtils.toHexString(bytes));
        if (bytes[bytes.length - 1] != checksum(Arrays.copyOfRange(bytes, 0, bytes.length - 1))) {
            error = new Exception("Invalid checksum");
            return null;
        }

        DiagResponse response = new DiagResponse(Arrays.copyOfRange(payload, 0, length));

        // Response pending: wait for the final response
        if (response.isNegative() && response.getErrorCode() == AckResponse.RESPONSE_PENDING) {
            return readResponse(source, pendingTimeoutMs);
        }
        return response;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(data, 0, data.length);
        message.write(checksum(data));
        byte[] transmitBuffer = message.toByteArray();
        buffer = new ByteArrayOutputStream();

        try {
            Logger.d("Sending: " + AdapterUtils.toHexString(transmitBuffer));
            output.write(transmitBuffer);
            output.flush();

            if (echo) {
                byte[] echoed = readBytes(transmitBuffer.length, echoTimeoutMs);
                if (echoed == null || !Arrays.equals(echoed, transmitBuffer)) {
                    error = new MHDAdapterInvalidEchoException("Invalid message echo");
                    return null;
                }
            }

            if (skipResponse) {
                return null;
            }

            return readResponse(data[1], responseTimeoutMs);
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        if (error != null) {
            callback.onError(error);
            return;
        }
        callback.onResponse((DiagResponse) obj);
    }
}
