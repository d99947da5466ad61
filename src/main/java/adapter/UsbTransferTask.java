/*
 * Carries out one framed exchange over a USB serial port on an AsyncTask background thread.
 * doInBackground appends a checksum, writes the frame, and reads back the same number of bytes as
 * an echo that must match the data sent. Unless skipResponse is set, it then reads one reply frame
 * with readResponse. Bytes come from the port through readBytes into buffer, and anything read
 * beyond what was asked for stays there for the next read. A failing step stores its exception in
 * error and returns null, and onPostExecute reports error if one is set, otherwise the result.
 */
package adapter;

import android.os.AsyncTask;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import protocol.DiagResponse;
import protocol.AckResponse;
import parsing.AdapterUtils;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class UsbTransferTask extends AsyncTask {

    public byte[] data;
    /**
     * buffer holds bytes that have been read from the port but not yet consumed. It must be
     * created before readBytes or takeBytes is called, which doInBackground does.
     */
    public ByteArrayOutputStream buffer;
    public Boolean skipResponse;
    public UsbSerialPort port;
    public Exception error;
    public TransferListener listener;

    public interface TransferListener {
        void onResult(DiagResponse response);
        void onError(Exception ex);
    }

    public UsbTransferTask(UsbSerialPort port, byte[] data, Boolean skipResponse, TransferListener listener) {
        this.port = port;
        this.data = data;
        this.skipResponse = skipResponse;
        this.listener = listener;
    }

    private boolean hasBytes(int length) {
        return buffer.size() >= length;
    }

    /**
     * The checksum is the byte sum wrapped to 8 bits. For example, 0x81 + 0x12 + 0xF1 + 0x3E =
     * 0x1C2, which keeps 0xC2.
     */
    private byte checksum(byte[] bytes) {
        byte checksum = 0;

        for (byte b : bytes) {
            checksum+=b;
        }

        return checksum;
    }

    private byte[] takeBytes(int length) throws IOException {
        if (buffer.size() < length) {
            throw new IOException();
        }

        // The front length bytes are returned, and buffer is rebuilt from the remaining bytes so
        // they are kept for the next read.
        byte[] responseBytes = Arrays.copyOfRange(buffer.toByteArray(), 0, length);
        byte[] remainingBytes = Arrays.copyOfRange(buffer.toByteArray(), length, buffer.size());
        buffer = new ByteArrayOutputStream();
        buffer.write(remainingBytes);

        return responseBytes;
    }

    private DiagResponse readResponse(byte destination, int timeout) {
        ByteArrayOutputStream wholeResponse = new ByteArrayOutputStream();
        byte[] headerBytes = readBytes(3, timeout);

        if (headerBytes == null) {
            error = new Exception("Header could not be received.");
            return null;
        }

        try {
            wholeResponse.write(headerBytes);
        } catch (IOException e) {
            error = e;
            return null;
        }

        // The top two bits of the first byte must be 10. For example, 0x83 passes, while 0xC3 and
        // 0x03 fail.
        if ((headerBytes[0] & 0xC0) != 0x80) {
            error = new Exception("Invalid header length");
            return null;
        }

        if (headerBytes[1] != (byte) 0xF1) {
            error = new Exception("Invalid header target address");
            return null;
        }

        // destination is the second byte of the frame that was sent, so the reply must carry that
        // value as its third byte.
        if (headerBytes[2] != destination) {
            error = new Exception("Invalid header source address");
            return null;
        }

        int length;

        // A zero in the low six bits means the length follows as a separate byte, read as unsigned
        // so it covers 0–255. Otherwise those six bits are the length. For example, a first byte
        // of 0x83 gives 3 data bytes.
        if ((headerBytes[0] & 0x3F) == 0) {
            byte[] lengthBytes = readBytes(1, 600);

            if (lengthBytes == null) {
                error = new Exception("No length byte received");
                return null;
            }

            try {
                wholeResponse.write(lengthBytes);
            } catch (IOException e) {
                error = e;
                return null;
            }

            length = lengthBytes[0] & 0xFF;
        } else {
            length = headerBytes[0] & 0x3F;
        }

        // One byte more than the length is read, because the last byte is the checksum. For
        // example, a length of 3 reads 4 bytes.
        byte[] responseBytes = readBytes(length +1, 600);

        if (responseBytes == null) {
            error = new Exception("No message received");
            return null;
        }

        try {
            wholeResponse.write(responseBytes);
        } catch (IOException e) {
            error = new Exception("No message received");
            return null;
        }

        // The checksum covers everything received except its own final byte: the header, any
        // length byte and the data. message keeps only the data bytes.
        byte[] bytes = Arrays.copyOfRange(wholeResponse.toByteArray(), 0, wholeResponse.size() - 1);
        byte[] message = Arrays.copyOfRange(responseBytes, 0, responseBytes.length - 1);

        if (responseBytes[responseBytes.length - 1] != checksum(bytes)) {
            error = new Exception("Invalid checksum\"");
            return null;
        }

        Logger.d("Received: " + AdapterUtils.toHexString(wholeResponse.toByteArray()));

        DiagResponse response = new DiagResponse(message);

        if (!response.isNegative()) {
            return response;
        }

        // Negative replies are returned unless their code is RESPONSE_PENDING. A pending reply
        // makes the code wait for a further frame with a 5000 ms header timeout, and it does so
        // again for each further pending reply.
        if (response.isNegative() && response.getErrorCode() != AckResponse.RESPONSE_PENDING) {
            return response;
        }

        return readResponse(destination, 5000);
    }

    private byte[] readBytes(int limit, int timeout) {
        // Bytes left in buffer from an earlier read are used first, so a second frame already
        // received does not require another port read.
        if (hasBytes(limit)) {
            try {
                return takeBytes(limit);
            } catch (IOException e) {
                error = e;
                return null;
            }
        }

        long before = System.currentTimeMillis();

        while (buffer.size() < limit) {
            // The timeout is checked only between port reads, and each port.read can itself block
            // for up to timeout, so the total wait can exceed timeout.
            if (System.currentTimeMillis() - before > timeout) {
                error = new Exception("Timed out reading message");
                return null;
            }

            byte[] readBuffer = new byte[4096];
            int length;

            try {
                if (isCancelled()) {
                    // Returning null here leaves error unset. Cancelled tasks are routed by
                    // AsyncTask to onCancelled rather than onPostExecute.
                    return null;
                }

                length = port.read(readBuffer, timeout);
            } catch (IOException e) {
                error = e;
                return null;
            }

            // Reads that return no bytes just loop again until the deadline is reached.
            if (length == 0) {
                continue;
            }

            byte[] readBytes = Arrays.copyOfRange(readBuffer, 0, length);

            try {
                buffer.write(readBytes);
            } catch (IOException e) {
                error = e;
                return null;
            }

            if (hasBytes(limit)) {
                try {
                    return takeBytes(limit);
                } catch (IOException e) {
                    error = e;
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            byteStream.write(data);
            byteStream.write(checksum(data));
        } catch (IOException e) {
            error = e;
            return null;
        }

        byte[] transmitBuffer = byteStream.toByteArray();
        // A new buffer for each task means bytes left from an earlier transfer are never read as
        // part of this one.
        buffer = new ByteArrayOutputStream();

        try {
            if (isCancelled()) {
                return null;
            }

            port.write(transmitBuffer, 100);
        } catch (IOException e) {
            error = e;
            return null;
        }

        // The interface echoes the transmitted bytes, so as many bytes as were written, checksum
        // included, are read back. Only the data bytes are compared, so the echoed checksum byte
        // is consumed but not checked.
        byte[] echo = readBytes(transmitBuffer.length, 100);

        if (echo == null) {
            return null;
        }

        for (int i=0; i<data.length; i++) {
            if (data[i] != echo[i]) {
                error = new Exception("Message echo invalid");
                return null;
            }
        }

        if (skipResponse) {
            return null;
        }

        // data[1] is the protocol byte that UsbAdapter placed second in the header, and it is the
        // value the reply's source byte must match.
        return readResponse(data[1], 600);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // This runs on the main thread. When no error was stored, the result is passed on as is,
        // which is null when skipResponse was set.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onResult((DiagResponse) o);
        }
    }

}
