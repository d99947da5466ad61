/*
 * Reads and switches exterior lights over the adapter connection inherited from RequestRouter,
 * using one table of LightItem objects built once in the constructor. execute sends one status
 * request, drops the first three reply bytes and reads the rest as a bit field, matching each bit
 * position to a table entry through findLight. run sends a switch request carrying one light's id,
 * and when the reply service id is not 0x70 it sends a single retry with a different option byte.
 * Results reach the caller only through listener callbacks, and every status read updates and
 * hands out the same LightItem objects.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.LightItem;
import io.raldelor.bimmerlink.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ExteriorLightControl extends RequestRouter {

    /**
     * Lookup table built once. execute changes the enabled flags on these entries and returns
     * them, so a list from an earlier read also shows the flags from any later read.
     */
    private ArrayList lights;

    public ExteriorLightControl(Adapter connection) {
        super(connection);
        lights = createLights();
    }

    /**
     * Linear search by getIndex, which execute uses as the bit position in the status field.
     * Returns null for a position with no table entry, so callers must check for null.
     */
    private LightItem findLight(int index) {
        for(Object lightObject : lights) {
            LightItem light = ((LightItem) lightObject);
            if(light.getIndex() == index)
                return light;
        }
        return null;
    }

    /**
     * Entries are listed in ascending getIndex order, and run sends getId as the selector byte. A
     * new light needs an entry whose getIndex equals its bit position in the status reply.
     */
    private ArrayList createLights() {
        ArrayList<LightItem> lights = new ArrayList<>();
        lights.add(new LightItem(0, (byte) 0x00, R.string.FL_L));
        lights.add(new LightItem(1, (byte) 0x01, R.string.FL_R));
        lights.add(new LightItem(2, (byte) 0x02, R.string.AL_L));
        lights.add(new LightItem(3, (byte) 0x03, R.string.AL_R));
        lights.add(new LightItem(4, (byte) 0x04, R.string.SML_L));
        lights.add(new LightItem(5, (byte) 0x05, R.string.SML_R));
        lights.add(new LightItem(6, (byte) 0x06, R.string.NSW_L));
        lights.add(new LightItem(7, (byte) 0x07, R.string.NSW_R));
        lights.add(new LightItem(8, (byte) 0x08, R.string.FRA_V_L));
        lights.add(new LightItem(9, (byte) 0x09, R.string.FRA_V_R));
        lights.add(new LightItem(10, (byte) 0x0A, R.string.FRA_H_L));
        lights.add(new LightItem(11, (byte) 0x0B, R.string.FRA_H_R));
        lights.add(new LightItem(12, (byte) 0x0C, R.string.CS_ORANGE));
        lights.add(new LightItem(13, (byte) 0x0D, R.string.CS_BLUE));
        lights.add(new LightItem(14, (byte) 0x0E, R.string.BL_L));
        lights.add(new LightItem(15, (byte) 0x0F, R.string.BL_R));
        lights.add(new LightItem(16, (byte) 0x10, R.string.BL_M));
        lights.add(new LightItem(17, (byte) 0x11, R.string.SL_L));
        lights.add(new LightItem(18, (byte) 0x12, R.string.SL_R));
        lights.add(new LightItem(19, (byte) 0x13, R.string.SL_2_L));
        lights.add(new LightItem(20, (byte) 0x14, R.string.SL_2_R));
        lights.add(new LightItem(21, (byte) 0x15, R.string.KZL));
        lights.add(new LightItem(22, (byte) 0x16, R.string.LCI));
        lights.add(new LightItem(23, (byte) 0x17, R.string.NSL_L));
        lights.add(new LightItem(24, (byte) 0x18, R.string.NSL_R));
        lights.add(new LightItem(25, (byte) 0x19, R.string.RFS_L));
        lights.add(new LightItem(26, (byte) 0x1A, R.string.RFS_R));
        lights.add(new LightItem(27, (byte) 0x1B, R.string.BFD_L));
        lights.add(new LightItem(28, (byte) 0x1C, R.string.BFD_R));
        lights.add(new LightItem(29, (byte) 0x1D, R.string.TFL_L));
        lights.add(new LightItem(30, (byte) 0x1E, R.string.TFL_R));
        lights.add(new LightItem(31, (byte) 0x1F, R.string.TERMINAL_58G));
        lights.add(new LightItem(32, (byte) 0x20, R.string.BIX));
        lights.add(new LightItem(33, (byte) 0x21, R.string.SMC));
        lights.add(new LightItem(34, (byte) 0x22, R.string.FRA_Z_L));
        lights.add(new LightItem(35, (byte) 0x23, R.string.FRA_Z_R));
        lights.add(new LightItem(36, (byte) 0x24, R.string.FUSSRAUMLEUCHTE));
        lights.add(new LightItem(37, (byte) 0x25, R.string.CS_GREEN));
        return lights;
    }

    @Override
    public void execute(ResultListener l) {
        // Status payload. Its first two bytes match run's switch payloads; only the third byte
        // differs, 0x01 here against 0x08 or 0x07 there.
        byte[] data = new byte[]{(byte) 0x30, (byte) 0x1F, (byte) 0x01};
        Request request = new Request((byte) 0x72, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(final AckResponse response) {
                // Any reply whose service id is not 0x70 ends the read with onFailure, so the
                // listener never receives a partial list.
                if (response.getServiceId() != ((byte) 0x70)) {
                    // invalid response - notify listener, but can't return anything
                    l.onFailure();
                    return;
                }
                // A new list is made on each call. The reply data must hold at least three bytes
                // before the status bits, because Arrays.copyOfRange throws when its start index 3
                // is past the array length.
                ArrayList result = new ArrayList();
                // remove first three bytes of response
                byte[] lightStatus = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
                // each bit of the status bytes belongs to one light
                for(int i=0; i<lightStatus.length; i++) {
                    // Bits are read least significant first: bit j of byte i is position 8*i+j, so
                    // i=1 and j=2 give position 10.
                    for(int j=0; j<8; j++) {
                        int index = 8 * i + j;
                        LightItem current = findLight(index);
                        // if mapping for the light exists, set status to lightStatus bit
                        if(current != null) {
                            // isBitSet recomputes byte and bit from index, which lands on the same
                            // bit j of lightStatus[i] that the loops are visiting.
                            current.setEnabled(isBitSet(lightStatus, index));
                            result.add(current);
                        }
                    }
                }
                // Called once, with every table entry whose position fits inside the reply; a
                // shorter reply gives fewer lights.
                l.onSuccess(result);
            }

            @Override
            public void onFailure(final Exception exception) {
                l.onFailure();
            }
        });
    }

    @Override
    public void run(LightItem light, StatusListener l) {
        // The light's id goes in the last byte, and option byte 0x08 is tried first.
        byte[] data = new byte[]{(byte) 0x30, (byte) 0x1F, (byte) 0x08, (byte) light.getId()};
        Request request = new Request((byte) 0x72, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(final AckResponse response) {
                // A reply other than 0x70 does not end the call. A second request with 0x07 is
                // sent, and its reply alone decides success. An exception on either request ends
                // with onFailure and no further attempt.
                if (response.getServiceId() != ((byte) 0x70)) {
                    // first request was rejected, retry with the alternative option byte
                    byte[] secondData = new byte[]{(byte) 0x30, (byte) 0x1F, (byte) 0x07, (byte) light.getId()};
                    Request secondRequest = new Request((byte) 0x72, secondData);
                    connection.sendWithProtocol(secondRequest, new Adapter.MessageCallback() {
                        @Override
                        public void onSuccess(final AckResponse response) {
                            if (response.getServiceId() != ((byte) 0x70))
                                // invalid response - notify listener, but can't return anything
                                l.onFailure();
                            else
                                l.onSuccess();
                        }

                        @Override
                        public void onFailure(final Exception exception) {
                            l.onFailure();
                        }
                    });
                } else
                    l.onSuccess();
            }

            @Override
            public void onFailure(final Exception exception) {
                // A failure on the first request skips the retry entirely.
                l.onFailure();
            }
        });
    }

    // returns bit status at index position in input array
    public boolean isBitSet(byte[] input, int index) {
        // Worked example: index 13 gives byteIndex 1 and bitIndex 5, and with input[1] = 0x20 the
        // shift leaves 1 in the low bit, so the result is true. Sign extension of negative bytes
        // only fills bits above bit 7, so it cannot change the result. index must stay below
        // input.length * 8 or the array access throws.
        int byteIndex = index / 8;
        int bitIndex = index % 8;
        return ((input[byteIndex] >> bitIndex) & 1) == 1;
    }

}
