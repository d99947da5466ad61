/*
 * Sends one diagnostic request over a connected stream pair and reads back the adapter's
 * acknowledgement, then the diagnostic response unless the request expects none. Every frame has
 * an eight-byte header: four big-endian length bytes (the payload plus two address bytes), two
 * type bytes, then sender and receiver addresses. Incoming bytes collect in a
 * ByteArrayOutputStream. readBytes and takeBytes hand out exact-length slices and keep any surplus
 * for the next read, so an ack and a response arriving in one TCP chunk are split correctly.
 * Failures are stored in error and reported on the main thread by onPostExecute; otherwise the
 * response is passed on, or null when none is expected.
 */
package adapter;

import android.os.AsyncTask;

import io.raldelor.bimmerlink.communication.adapter.exceptions.ENETAdapterException;
import protocol.DiagResponse;
import protocol.AckResponse;
import protocol.Request;
import parsing.AdapterUtils;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DiagMessageTask extends AsyncTask {
    public interface DiagResultCallback {
        void onResponse(DiagResponse response);
        void onError(Exception err);
    }

    private DiagResultCallback callback;

    /**
     * Static, so a change affects every task. ackTimeoutMs bounds each ack read, responseTimeoutMs
     * the first response header and every response payload, and extendedTimeoutMs the header read
     * after a response-pending reply.
     */
    public static int ackTimeoutMs = 1000;
    public static int responseTimeoutMs = 3000;
    public static int extendedTimeoutMs = 7000;

    private DataOutputStream output;
    private DataInputStream input;
    /**
     * Bytes read from input but not yet consumed; doInBackground replaces it with an empty stream
     * before reading the ack.
     */
    private ByteArrayOutputStream buffer;

    private Request request;
    private Exception error;

    private boolean hasAtLeast(int length) {
        return buffer.size() >= length;
    }

    /**
     * Splits off the first length bytes and rebuilds the buffer from the rest; e.g. with 12
     * buffered bytes and length 8, bytes 0 to 7 are returned and 4 remain for the next read.
     */
    private byte[] takeBytes(int length) throws IOException {
        if (buffer.size() < length) {
            throw new IOException();
        }

        byte[] taken = Arrays.copyOfRange(buffer.toByteArray(), 0, length);
        byte[] remaining = Arrays.copyOfRange(buffer.toByteArray(), length, buffer.size());

        buffer = new ByteArrayOutputStream();
        buffer.write(remaining);

        return taken;
    }

    /**
     * Polls available() for five seconds and discards whatever it reads; it always runs the full
     * five seconds, even when nothing arrives, and leaves the receive buffer field untouched
     * because the local array shadows it.
     */
    private void drainInput() {
        long startTime = System.currentTimeMillis();
        long timeout = 5*1000;
        long now = System.currentTimeMillis();
        while ((now - startTime) < timeout) {
            now = System.currentTimeMillis();
            try {
                if (input.available() > 0) {
                    byte[] buffer = new byte[4096];
                    input.read(buffer);
                }
            } catch (IOException e) {
                continue;
            }
        }
        return;
    }

    /**
     * Returns exactly length bytes, or null with error set on timeout or read failure. Already
     * buffered bytes are served first. Otherwise it polls available() without blocking until
     * enough bytes arrive or timeoutMs passes; e.g. length 8 with 5 buffered needs 3 more within
     * the limit.
     */
    private byte[] readBytes(int length, int timeoutMs) {
        // Complete read successful
        if (hasAtLeast(length)) {
            try {
                return takeBytes(length);
            } catch (IOException e) {
                error = e;
                return null;
            }
        }

        // Read bytes until timeout
        long timeoutTime = System.currentTimeMillis() + timeoutMs;
        while (buffer.size() < length) {
            if (System.currentTimeMillis() - timeoutTime > 0) {
                Logger.d("Timed out reading");
                error = new Exception("Timed out reading message");
                return null;
            }

            try {
                int bytesAvailable;
                try {
                    bytesAvailable = input.available();
                } catch (IOException e) {
                    // A failing available() call is retried until the deadline instead of ending
                    // the read.
                    continue;
                }
                if (bytesAvailable == 0) { continue; }

                byte[] buffer = new byte[4096];
                int nbytes = input.read(buffer);
                if (nbytes == 0) { continue; }

                // Only the nbytes actually read are kept; a read can bring more than length bytes,
                // and the surplus stays buffered for the next call.
                buffer = Arrays.copyOfRange(buffer, 0, nbytes);
                this.buffer.write(buffer);
            } catch (IOException e) {
                error = e;
                return null;
            }

            if (hasAtLeast(length)) {
                try {
                    return takeBytes(length);
                } catch (IOException e) {
                    error = e;
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Reads one diagnostic frame addressed back to the tester. It recurses on each
     * response-pending reply, so each pending reply in a chain gets a fresh extendedTimeoutMs
     * window for the next header.
     */
    private DiagResponse readResponse(Request request, int timeoutMs) {
        // Read header
        byte[] headerBuf = readBytes(8, timeoutMs);
        if(headerBuf == null) {
            error = new Exception("No diag message header received");
            return null;
        }

        // Validate header
        if (headerBuf.length != 8) {
            error = new Exception("Invalid diag message header");
            return null;
        }
        if (headerBuf[5] != 0x01) {
            error = new Exception("Invalid diag message type");
            return null;
        }
        // For broadcast requests any sender is accepted; otherwise the sender byte must equal the
        // request's target.
        if (headerBuf[6] != request.getTarget() && !request.isBroadcast()) {
            error = new Exception("Invalid diag message sender");
            return null;
        }
        if (headerBuf[7] != (byte) 0xF4) {
            error = new Exception("Invalid diag message receiver");
            return null;
        }

        // Get payload from the RX buffer after the header has been read
        int responseLength = (((headerBuf[0] & 0xFF) << 24) + ((headerBuf[1] & 0xFF) << 16) + ((headerBuf[2] & 0xFF) << 8) + (headerBuf[3] & 0xFF)) - 2;
        if (responseLength < 0) {
            error = new Exception("Invalid diag message length");
            return null;
        }
        byte[] responseBuf = readBytes(responseLength, responseTimeoutMs);
        if (responseBuf == null) {
            error =  new Exception("No diag message data");
            return null;
        }
        if (responseBuf.length != responseLength) {
            error = new Exception("Invalid diag message length");
            return null;
        }

        // Concatenate header and response for debugging
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            bs.write(headerBuf);
            bs.write(responseBuf);
        } catch (IOException e) {
            error = e;
            return null;
        }

        // Construct response from received message
        Logger.d("Received: " + AdapterUtils.toHexString(bs.toByteArray()));
        // DiagResponse is built from the payload only; the header is joined with it just for the
        // log line.
        DiagResponse resp = new DiagResponse(responseBuf);

        // Read next message if message is pending or drain input buffer
        if (resp.isNegative() && resp.getErrorCode() == AckResponse.RESPONSE_PENDING) {
            return readResponse(request, extendedTimeoutMs);
        }

        if (request.isBroadcast()) {
            drainInput();
        }

        return resp;
    }

    public DiagMessageTask(Request request, DataOutputStream output, DataInputStream input, DiagResultCallback callback) {
        this.request = request;
        this.output = output;
        this.input = input;
        this.callback = callback;
    }

    /**
     * Sends, checks the ack and reads the response in that order on the background thread; the
     * first failing step ends the sequence.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // Compute message length (add 2 to compensate for source/receiver bytes)
        int diagLen = request.getData().length + 2;
        byte[] diagData = request.getData();

        // Assemble payload header
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            // Written big-endian, most significant byte first; e.g. a 3-byte request gives length
            // 5, written as 00 00 00 05.
            bs.write((diagLen >> 24) & 0xFF);
            bs.write((diagLen >> 16) & 0xFF);
            bs.write((diagLen >> 8) & 0xFF);
            bs.write(diagLen & 0xFF);
            bs.write(0x00);
            bs.write(0x01);
            bs.write(0xF4); // source address
            bs.write(request.getTarget());  // target address
            bs.write(diagData);
        } catch (IOException e) {
            error = e;
            return null;
        }

        // Send assembled message
        byte[] buffer = bs.toByteArray();
        Logger.d("Sending: " + AdapterUtils.toHexString(buffer));
        try {
            output.write(buffer);
        } catch (IOException e) {
            error = e;
            return null;
        }

        // Reset receive buffer and wait for adapter ack
        this.buffer = new ByteArrayOutputStream();

        // Read ACK header
        buffer = readBytes(8, ackTimeoutMs);
        // From here buffer is the local byte array; the receive-buffer field, reached through
        // readBytes, keeps any bytes beyond the ack.
        if (buffer == null) {
            error =  new ENETAdapterException("No ack message header received");
            return null;
        }

        // Validate ACK header
        if (buffer[5] != 0x02 ) {
            error = new ENETAdapterException("Invalid ack message type");
            return null;
        }
        if (buffer[6] != (byte) 0xF4 ) {
            error = new ENETAdapterException("Invalid ack message sender");
            return null;
        }
        if (buffer[7] != request.getTarget() ) {
            error = new ENETAdapterException("Invalid ack message receiver");
            return null;
        }

        // Calculate response length from payload length in header
        int len = (((buffer[0] & 0xFF) << 24) + ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF)) - 2;
        // An ack echoes at most the whole request payload, so a longer stated length is rejected.
        if (len < 0 || len > diagData.length) {
            error = new ENETAdapterException("Invalid ack message");
            return null;
        }

        // Read bytes from RX buffer after the header has been read
        buffer = readBytes(len, ackTimeoutMs);
        if (buffer == null) {
            error = new ENETAdapterException("Invalid ack message");
            return null;
        }

        // Validate payload data
        for (int i=0; i < buffer.length; i++) {
            if (buffer[i] != diagData[i]) {
                error = new ENETAdapterException("Invalid ack message");
                return null;
            }
        }

        // No diag response expected
        if (request.expectsNoResponse()) {
            return null;
        }

        // Read the diag response from the RX buffer
        DiagResponse response = readResponse(request, responseTimeoutMs);
        if (response == null) {
            error = new Exception("No diag message received");
            return null;
        }

        // Return valid response
        return response;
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
