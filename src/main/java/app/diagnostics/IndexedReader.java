/*
 * Reads sensors one address at a time, cycling round-robin through the distinct descriptor ids of
 * the requested sensors. read rejects an empty list, builds the id list, resets the back-off and
 * the index, applies one delay step and starts readIndexed. readIndexed requests one address,
 * decodes the sensors found at it, reports them and moves on to the next address. delay also
 * serves the retry path, so each transport error raises the timing value by 50 until it reaches
 * 1020. verify reports an error every time.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class IndexedReader extends ReaderStrategy {
    private BaseEcu connection;
    private int timeout;
    /**
     * Position in the address list of the request in flight; it starts at -1 so that the first
     * increment selects 0.
     */
    private int index = -1;

    public IndexedReader(BaseEcu connection) {
        this.connection = connection;
    }

    final void delay(final BmwEcuAdapter.Callback callback) {
        if (timeout >= 1020) {
            callback.onError(new Exception("Invalid timeout"));
            return;
        }

        timeout += 50;
        timeout = Math.min(this.timeout, 1020);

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

    final void readIndexed(final ArrayList addresses, final ArrayList<SensorValue> sensors, final ResultsCallback callback) {
        // Advance and wrap to the start, so with 3 addresses the order is 0, 1, 2, 0, ...
        if (++index >= addresses.size()) {
            index = 0;
        }
        
        // The first two characters of the id are dropped and the rest is parsed as hex. For
        // example, an id of 0x1A2B gives 6699, sent as bytes 1A 2B after 0x22.
        final int address = Integer.parseInt(((String)addresses.get(index)).substring(2), 16);
        Request request = new Request((byte) 0x12, new byte[] {0x22, (byte) (address >> 8), (byte) address});
        
        connection.getConnection().sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onError(Exception exception) {
                if (getCancelled()) {
                    callback.onCancelled();
                    return;
                }

                delay(new BmwEcuAdapter.Callback() {
                    @Override
                    public void onError(Exception exception) {
                        callback.onError(exception);
                    }

                    @Override
                    public void onSuccess() {
                        readIndexed(addresses, sensors, callback);
                    }
                });
            }

            @Override
            public void onResponse(AckResponse ack) {
                if (getCancelled()) {
                    callback.onCancelled();
                    return;
                }
                
                // A reply with any other service id is not an error: this address is skipped for
                // this round and the next one is requested.
                if (ack.getServiceId() != 0x62) {
                    readIndexed(addresses, sensors, callback);
                    return;
                }

                ArrayList<DecodedValue> results = new ArrayList<>();
                byte[] data = ack.getData();

                for (int i = 0; i < sensors.size(); ++i) {
                    SensorValue sensor = sensors.get(i);

                    // Only sensors whose descriptor address equals the parsed id are decoded from
                    // this reply. Each is sliced at its own offset, so several sensors can share
                    // one address.
                    if (address != sensor.getDescriptor().getAddress()) {
                        continue;
                    }

                    int currentIndex = sensor.getDescriptor().getOffset();
                    byte[] raw = Arrays.copyOfRange(data, currentIndex, currentIndex + sensor.getDescriptor().getLength());
                    DecodedValue result;

                    try {
                        result = new DecodedValue(sensor, raw);
                    } catch (Exception e) {
                        continue;
                    }

                    results.add(result);
                }

                // Called once per address, even when nothing decoded and results is empty.
                callback.onResults(results);
                readIndexed(addresses, sensors, callback);
            }
        });
    }

    @Override
    public void verify(Callback callback) {
        callback.onError(new Exception());
    }

    @Override
    public void read(final ArrayList<SensorValue> sensors, final ResultsCallback callback) {
        setCancelled(false);
        
        // An empty list would leave readIndexed no address to cycle through, so it is rejected
        // with an error.
        if (sensors.size() == 0) {
            callback.onError(new Exception());
            return;
        }

        //create a list of unique addresses to read from
        final Map<String, String> addressSet = new HashMap<>();
        // Keying a HashMap by id drops duplicates; the resulting order follows the map, not the
        // sensor list.
        for (final SensorValue sensor : sensors) {
            String address = sensor.getDescriptor().getId();
            addressSet.put(address, address);
        }

        final ArrayList<String> addresses = new ArrayList<>(addressSet.values());

        // Reset for each session, so the first delay sends 50 and the first request uses the first
        // address.
        this.timeout = 0;
        this.index = -1;

        delay(new BmwEcuAdapter.Callback() {
            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }

            @Override
            public void onSuccess() {
                readIndexed(addresses, sensors, callback);
            }
        });
    }

}
