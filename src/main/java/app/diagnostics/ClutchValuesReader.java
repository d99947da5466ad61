/*
 * Reads two sets of five signed 16-bit clutch readings from the unit at address 0x18 and reports
 * them through ClutchListener. readValues first sends a pressure request and decodes its reply
 * into PressureValue items. Only after that reply is accepted does it send the stroke-time request
 * and decode that reply into TimeValue items. Any transport failure, unexpected service identifier
 * or wrong reply length ends the sequence with a single onFailure. onSuccess is called only once
 * both lists are complete. The factory decides from the variant's address index whether a reader
 * exists and which byte order its replies use.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.EcuVariant;
import ecu.PressureValue;
import ecu.TimeValue;
import io.raldelor.bimmerlink.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ClutchValuesReader extends BaseSession {

    public interface ClutchListener {
        void onFailure();
        void onSuccess(ArrayList pressure, ArrayList time);
    }

    /**
     * When true, each value's first byte is read as the low byte. It is fixed at construction and
     * shared by both decoding passes.
     */
    private Boolean swappedByteOrder;

    /**
     * Only seven address indexes get a reader, and only the last of them selects swapped byte
     * order. Every other variant returns null, so callers must check the result before calling
     * readValues.
     */
    public static ClutchValuesReader create(Adapter connection, EcuVariant variant) {
        if (variant.getAddressIndex().equals("18 0F0A50")
            || variant.getAddressIndex().equals("18 0F0A51")
            || variant.getAddressIndex().equals("18 0F0A52")
            || variant.getAddressIndex().equals("18 0F0A53")
            || variant.getAddressIndex().equals("18 0F0A54")
            || variant.getAddressIndex().equals("18 0F0A55")
            || variant.getAddressIndex().equals("18 0F0A56")) {
            return new ClutchValuesReader(connection, variant.getAddressIndex().equals("18 0F0A56"));
        }

        return null;
    }

    public ClutchValuesReader(Adapter adapter, Boolean swappedByteOrder) {
        super(adapter);
        this.swappedByteOrder = swappedByteOrder;
    }

    /**
     * The two requests are chained: the stroke-time request is sent from inside the pressure
     * callback, so they never overlap. The listener receives either one onFailure or one onSuccess
     * carrying both lists.
     */
    public void readValues(final ClutchListener listener) {
        Request request = new Request((byte)0x18, new byte[] {0x22, 0x4B, 0x01});

        // Send request: pressure
        this.connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onFailure(Exception error) {
                listener.onFailure();
            }

            @Override
            public void onSuccess(AckResponse response) {
                // Any reply whose service identifier is not 0x62 is treated as a failure, and the
                // second request is never sent.
                if (response.getServiceId() != 0x62) {
                    listener.onFailure();
                    return;
                }

                // Exactly 13 data bytes are required: 3 leading bytes are skipped, leaving 10
                // bytes, which is five 2-byte values. Without this check, a shorter reply could
                // index past the array in the loop.
                if (response.getData().length != 13) {
                    listener.onFailure();
                    return;
                }

                // Declared final so the nested stroke-time callback can hand this list to
                // onSuccess.
                final ArrayList values = new ArrayList();
                byte[] items = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
                int group = 0;

                for (int i=0; i<items.length; i+=2) {
                    // The default is big-endian: for the bytes 0x01 0x02 this gives 0x0102 = 258.
                    // Masking each byte with 0xFF keeps a negative Java byte from spreading sign
                    // bits into the sum.
                    int value = ((items[i] & 0xFF) << 8) + (items[i + 1] & 0xFF);

                    // Swapped byte order
                    if (ClutchValuesReader.this.swappedByteOrder) {
                        // Replaces the big-endian value, so the bytes 0x01 0x02 become 0x0201 =
                        // 513.
                        value = ((items[i + 1] & 0xFF) << 8) + (items[i] & 0xFF);
                    }

                    // Check sign bit
                    if ((value & 0x8000) == 0x8000) {
                        // Calculate negative value (two's complement)
                        value = (~value & 0xFFFF) + 1;

                        // Convert to negative value
                        value *= -1;
                    }

                    // Select label
                    int label = R.string.clutch_a;
                    // The group counts pairs from 0 to 4 and picks the labels clutch_a through
                    // clutch_e in reply order. The default assignment above only matters if a
                    // reply held more than five pairs, which the length check rules out.
                    if (group == 0) {
                        label = R.string.clutch_a;
                    } else if (group == 1) {
                        label = R.string.clutch_b;
                    } else if (group == 2) {
                        label = R.string.clutch_c;
                    } else if (group == 3) {
                        label = R.string.clutch_d;
                    } else if (group == 4) {
                        label = R.string.clutch_e;
                    }

                    // At this point the value is signed. For example, 0xFFFE has its sign bit set,
                    // so (~0xFFFE & 0xFFFF) + 1 = 2, which becomes -2.
                    values.add(new PressureValue(label, value));
                    group++;
                }

                // Uses the same target and prefix as the pressure request, with the last byte 0x02
                // in place of 0x01.
                Request request = new Request((byte)0x18, new byte[] {0x22, 0x4B, 0x02});

                // Send request: stroke time
                ClutchValuesReader.this.connection.sendWithProtocol(request, new Adapter.MessageCallback() {
                    @Override
                    public void onFailure(Exception error) {
                        listener.onFailure();
                    }

                    @Override
                    public void onSuccess(AckResponse response) {
                        if (response.getServiceId() != 0x62) {
                            listener.onFailure();
                            return;
                        }

                        // Applies the same 13-byte rule as the pressure reply: five values after
                        // the 3 skipped bytes.
                        if (response.getData().length != 13) {
                            listener.onFailure();
                            return;
                        }

                        ArrayList times = new ArrayList();
                        byte[] items = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
                        int group = 0;

                        for (int i=0; i<items.length; i+=2) {
                            // Decodes with the same byte-order and sign rules as the pressure
                            // loop, so both lists follow one convention.
                            int value = ((items[i] & 0xFF) << 8) + (items[i + 1] & 0xFF);

                            // Swapped byte order
                            if (ClutchValuesReader.this.swappedByteOrder) {
                                value = ((items[i + 1] & 0xFF) << 8) + (items[i] & 0xFF);
                            }

                            // Check sign bit
                            if ((value & 0x8000) == 0x8000) {
                                // Calculate negative value (two's complement)
                                value = (~value & 0xFFFF) + 1;

                                // Convert to negative value
                                value *= -1;
                            }

                            // Select label
                            int label = R.string.clutch_a;
                            if (group == 0) {
                                label = R.string.clutch_a;
                            } else if (group == 1) {
                                label = R.string.clutch_b;
                            } else if (group == 2) {
                                label = R.string.clutch_c;
                            } else if (group == 3) {
                                label = R.string.clutch_d;
                            } else if (group == 4) {
                                label = R.string.clutch_e;
                            }

                            times.add(new TimeValue(label, value));
                            group++;
                        }

                        // The pressure list and the time list are always five entries each, and
                        // they are in matching label order.
                        listener.onSuccess(values, times);
                    }
                });
            }
        });
    }
}
