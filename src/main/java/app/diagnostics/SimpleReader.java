/*
 * Reads a list of sensors by first sending a definition that gives each sensor's position, length
 * and address, then reading that block over and over and decoding each reply by position. read
 * clears the cancel flag and back-off, then sends a PreparationRequest, a fixed 0x2C 0xF0 0x04
 * request and the definition. It then applies one delay step and starts readLoop. readLoop
 * requests the block, reports decoded values and calls itself until cancellation, an error or a
 * refused delay. delay resends a timing value that grows by 50 per call, up to 0x3FC.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import command.Completion;
import command.PreparationRequest;
import ecu.BaseEcu;
import ecu.BaseEcu.ResultsCallback;
import ecu.BmwEcuAdapter;
import ecu.DecodedValue;
import ecu.SensorValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SimpleReader extends ReaderStrategy {

    /**
     * ECU whose getConnection() carries every request; the field is package-private.
     */
    BaseEcu connection;

    public SimpleReader(BaseEcu connection) {
        this.connection = connection;
    }

    /**
     * Sent by delay. It is 0 at the start of each read, grows by 50 per delay call and is clamped
     * to 0x3FC (1020); successful polls do not lower it.
     */
    private int timeout = 0;

    @SuppressWarnings({"rawtypes", "unchecked"})
    final void delay(final BmwEcuAdapter.Callback callback) {
        // At the cap the delay is refused, ending whichever chain asked for it. From 0, the 21st
        // call sends 1020 and the 22nd reports Invalid timeout.
        if (timeout >= 0x3FC) {
            callback.onError(new Exception("Invalid timeout"));
            return;
        }

        // Step and then clamp, so 1000 moves to 1020 rather than 1050.
        timeout += 50;
        timeout = Math.min(this.timeout, 0x3FC);

        this.connection.getConnection().sendAndValidate(new PreparationRequest(timeout), new Completion() {
            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void verify(Callback callback) {
        // The exception passed is null, so a handler must not dereference it.
        callback.onError(null); // not verified
    }

    /**
     * Session setup is four chained exchanges (PreparationRequest, fixed 3-byte request,
     * definition, delay), each needing success before the next. A cancel flag seen in any callback
     * ends the session with onCancelled.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    public void read(ArrayList<SensorValue> sensors, final ResultsCallback callback) {
        // Cleared first, so a pause from an earlier session does not stop this one and the
        // back-off starts again from 50.
        setCancelled(false);
        timeout = 0;

        this.connection.getConnection().sendAndValidate(new PreparationRequest(0x3FC), new Completion() {
            @Override
            public void onError(final Exception exception) {
                if (getCancelled()) {
                    callback.onCancelled();
                    return;
                }

                callback.onError(exception);
            }

            @Override
            public void onSuccess() {
                if (getCancelled()) {
                    callback.onCancelled();
                    return;
                }

                // Fixed request sent before the definition; its reply must be non-negative with
                // service id 0x6C, or the session ends.
                Request request = new Request((byte) 0x12, new byte[]{0x2C, (byte) 0xF0, 0x04});
                connection.getConnection().sendWithProtocol(request, new Adapter.MessageCallback() {
                    @SuppressWarnings({"deprecation", "unchecked"})
                    @Override
                    public void onError(final Exception e) {
                        if (getCancelled()) {
                            callback.onCancelled();
                            return;
                        }

                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(AckResponse ack) {
                        if (getCancelled()) {
                            callback.onCancelled();
                            return;
                        }

                        if (ack.isNegative()) {
                            callback.onError(new Exception("Negative response"));
                            return;
                        }

                        if (ack.getServiceId() != 0x6C) {
                            callback.onError(new Exception("Invalid service identifier."));
                            return;
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        try {
                            // The definition is 0x2C 0xF0, then six bytes per sensor: 0x02, the
                            // sensor's 1-based position in the block, its length, its address high
                            // byte then low byte, and 0x01.
                            stream.write(new byte[]{0x2C, (byte) 0xF0});

                            // Positions run on by length. For example, a length-2 sensor at 0x1234
                            // and a length-1 sensor at 0x0056 give entries 02 01 02 12 34 01 and
                            // 02 03 01 00 56 01.
                            int currentIndex = 1;
                            for (SensorValue sensor : sensors) {
                                int address = sensor.getDescriptor().getAddress();
                                stream.write(0x02);
                                stream.write((byte) currentIndex);
                                stream.write((byte) sensor.getDescriptor().getLength());
                                stream.write((byte) (address >> 8));
                                stream.write((byte) (address & 0xFF));
                                stream.write(0x01);
                                currentIndex += sensor.getDescriptor().getLength();
                            }
                        } catch (IOException e) {
                            callback.onError(new Exception("Invalid message"));
                            return;
                        }

                        Request defineRequest = new Request((byte) 0x12, stream.toByteArray());
                        connection.getConnection().sendWithProtocol(defineRequest, new Adapter.MessageCallback() {
                            @Override
                            public void onError(final Exception e) {
                                if (getCancelled()) {
                                    callback.onCancelled();
                                    return;
                                }

                                callback.onError(e);
                            }

                            @Override
                            public void onResponse(AckResponse ack) {
                                if (getCancelled()) {
                                    callback.onCancelled();
                                    return;
                                }

                                if (ack.isNegative()) {
                                    callback.onError(new Exception("Negative response"));
                                    return;
                                }

                                if (ack.getServiceId() != 0x6C) {
                                    callback.onError(new Exception("Invalid service identifier."));
                                    return;
                                }

                                // The first delay of the session sends 50 before the first poll.
                                delay(new BmwEcuAdapter.Callback() {
                                    @Override
                                    public void onError(Exception exception) {
                                        if (getCancelled()) {
                                            callback.onCancelled();
                                            return;
                                        }

                                        callback.onError(exception);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        if (getCancelled()) {
                                            callback.onCancelled();
                                            return;
                                        }

                                        readLoop(sensors, callback);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Polls the defined block with 0x21 0xF0 and maps the reply onto the same sensors list by
     * position, so the list must stay in the order used for the definition. After every good reply
     * it reports results and calls itself again.
     */
    public void readLoop(final ArrayList<SensorValue> sensors, final ResultsCallback callback) {
        if (getCancelled()) {
            callback.onCancelled();
            return;
        }

        Request request = new Request((byte) 0x12, new byte[]{0x21, (byte) 0xF0});
        connection.getConnection().sendWithProtocol(request, new Adapter.MessageCallback() {
            @SuppressWarnings({"deprecation", "unchecked"})
            @Override
            public void onError(Exception e) {
                if (getCancelled()) {
                    callback.onCancelled();
                    return;
                }

                // A transport error is retried after one more delay step; once delay is refused at
                // the cap, its error ends the loop.
                delay(new BmwEcuAdapter.Callback() {
                    @Override
                    public void onError(Exception exception) {
                        callback.onError(exception);
                    }

                    @Override
                    public void onSuccess() {
                        readLoop(sensors, callback);
                    }
                });
            }

            @SuppressWarnings({"unchecked", "deprecation"})
            @Override
            public void onResponse(AckResponse ack) {
                if (getCancelled()) {
                    callback.onCancelled();
                    return;
                }

                if (ack.isNegative()) {
                    callback.onError(new Exception("Negative response"));
                    return;
                }

                // Only a non-negative reply with service id 0x61 is decoded; anything else ends
                // the loop with onError.
                if (ack.getServiceId() != 0x61) {
                    callback.onError(new Exception("Invalid service identifier."));
                    return;
                }

                ArrayList<DecodedValue> results = new ArrayList<>();
                // Drops the first two data bytes; the values follow back to back.
                byte[] data = Arrays.copyOfRange(ack.getData(), 2, ack.getData().length);

                // Each sensor takes its next getLength() bytes. For example, lengths 2, 1, 2 over
                // 4 data bytes give [0,2) and [2,3), while the third needs [3,5) and is skipped.
                // Skipped or undecodable sensors still advance currentIndex, which keeps later
                // slices aligned.
                for (int currentIndex = 0, i = 0; i < sensors.size(); ++i) {
                    SensorValue sensor = sensors.get(i);
                    if (currentIndex + sensor.getDescriptor().getLength() > data.length) {
                        currentIndex += sensor.getDescriptor().getLength();
                        continue;
                    }

                    byte[] raw = Arrays.copyOfRange(data, currentIndex, currentIndex + sensor.getDescriptor().getLength());
                    DecodedValue result;

                    try {
                        result = new DecodedValue(sensor, raw);
                        results.add(result);
                    } catch (Exception e) {
                        // values that fail to decode are left out
                    }

                    currentIndex += sensor.getDescriptor().getLength();
                }

                // Results may be shorter than sensors; the next poll is sent straight away.
                callback.onResults(results);
                readLoop(sensors, callback);
            }
        });
    }

}
