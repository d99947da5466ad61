/*
 * Reads and switches lights split across two controllers: front requests are built as
 * Request(0x40, ...) and rear ones as Request(0x72, ...), each with its own table of LightItem
 * objects. A status read is a chain. execute resets the shared enabledLights list, readFrontStatus
 * fills it with one byte per front light and then calls readRearStatus, and readRearStatus appends
 * the rear lights and passes the combined list to the listener. run picks front or rear by finding
 * the light's id in one of the two tables, and each side uses its own request payload and its own
 * expected reply service id. All outcomes arrive through listener callbacks.
 */
package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;
import ecu.LightItem;
import io.raldelor.bimmerlink.R;

import java.util.ArrayList;
import java.util.Arrays;

public class LightModuleControl extends RequestRouter {

    /**
     * Both tables are built once. Status reads set the enabled flag on these same objects.
     */
    ArrayList frontLights;
    ArrayList rearLights;
    /**
     * Collects one status read across both callbacks and is replaced by each execute. A second
     * execute started before the first finishes swaps out the list that the pending callbacks
     * append to.
     */
    ArrayList enabledLights;

    public LightModuleControl(Adapter connection) {
        super(connection);
        frontLights = createFrontLights();
        rearLights = createRearLights();
    }

    /**
     * Matches byte position i of the front status reply to the entry whose getIndex is i. Returns
     * null for a position with no entry.
     */
    private LightItem findFrontLight(int index) {
        for(Object lightObject : frontLights) {
            LightItem light = ((LightItem) lightObject);
            if(light.getIndex() == index)
                return light;
        }
        return null;
    }

    /**
     * Front ids are 0x01 to 0x0E, 0x10 to 0x13 and 0x26 to 0x35. None of them overlaps the rear
     * ids 0x14 to 0x23, so run's two containment checks never both match the same light.
     */
    private ArrayList createFrontLights() {
        ArrayList<LightItem> lights = new ArrayList<>();
        lights.add(new LightItem(0, (byte) 0x01, R.string.AL_L));
        lights.add(new LightItem(1, (byte) 0x02, R.string.AL_R));
        lights.add(new LightItem(2, (byte) 0x03, R.string.TFL_L));
        lights.add(new LightItem(3, (byte) 0x04, R.string.TFL_R));
        lights.add(new LightItem(4, (byte) 0x05, R.string.SML_L));
        lights.add(new LightItem(5, (byte) 0x06, R.string.SML_R));
        lights.add(new LightItem(6, (byte) 0x07, R.string.FL_L));
        lights.add(new LightItem(7, (byte) 0x08, R.string.FL_R));
        lights.add(new LightItem(8, (byte) 0x09, R.string.POL_L));
        lights.add(new LightItem(9, (byte) 0x0A, R.string.POL_R));
        lights.add(new LightItem(10, (byte) 0x0B, R.string.NSW_L));
        lights.add(new LightItem(11, (byte) 0x0C, R.string.NSW_R));
        lights.add(new LightItem(12, (byte) 0x0D, R.string.FRA_V_L));
        lights.add(new LightItem(13, (byte) 0x0E, R.string.FRA_V_R));
        lights.add(new LightItem(14, (byte) 0x10, R.string.FRA_Z_L));
        lights.add(new LightItem(15, (byte) 0x11, R.string.FRA_Z_R));
        lights.add(new LightItem(16, (byte) 0x12, R.string.BIX_L));
        lights.add(new LightItem(17, (byte) 0x13, R.string.BIX_R));
        lights.add(new LightItem(18, (byte) 0x26, R.string.WBL_LED));
        lights.add(new LightItem(19, (byte) 0x27, R.string.LCI_0));
        lights.add(new LightItem(20, (byte) 0x28, R.string.LCI_1));
        lights.add(new LightItem(21, (byte) 0x29, R.string.LCI_2));
        lights.add(new LightItem(22, (byte) 0x2A, R.string.LCI_3));
        lights.add(new LightItem(23, (byte) 0x2B, R.string.LCI_4));
        lights.add(new LightItem(24, (byte) 0x2C, R.string.LCI_5));
        lights.add(new LightItem(25, (byte) 0x2D, R.string.LCI_6));
        lights.add(new LightItem(26, (byte) 0x2E, R.string.LCI_7));
        lights.add(new LightItem(27, (byte) 0x2F, R.string.LCI_8));
        lights.add(new LightItem(28, (byte) 0x30, R.string.TMS_LEUCHTRING_L));
        lights.add(new LightItem(29, (byte) 0x31, R.string.TMS_LEUCHTRING_R));
        lights.add(new LightItem(30, (byte) 0x32, R.string.TMS_SML_L));
        lights.add(new LightItem(31, (byte) 0x33, R.string.TMS_SML_R));
        lights.add(new LightItem(32, (byte) 0x34, R.string.TMS_DESIGN_L));
        lights.add(new LightItem(33, (byte) 0x35, R.string.TMS_DESIGN_R));
        return lights;
    }

    /**
     * Rear numbering starts again at 0 because the rear status comes in a separate reply whose
     * bytes are also counted from zero.
     */
    private ArrayList createRearLights() {
        ArrayList<LightItem> lights = new ArrayList<>();
        lights.add(new LightItem(0, (byte) 0x14, R.string.SL_L));
        lights.add(new LightItem(1, (byte) 0x15, R.string.SL_R));
        lights.add(new LightItem(2, (byte) 0x16, R.string.SL_2_L));
        lights.add(new LightItem(3, (byte) 0x17, R.string.SL_2_R));
        lights.add(new LightItem(4, (byte) 0x18, R.string.BL_L));
        lights.add(new LightItem(5, (byte) 0x19, R.string.BL_R));
        lights.add(new LightItem(6, (byte) 0x1A, R.string.BFD_L));
        lights.add(new LightItem(7, (byte) 0x1B, R.string.BFD_R));
        lights.add(new LightItem(8, (byte) 0x1C, R.string.NSL_L));
        lights.add(new LightItem(9, (byte) 0x1D, R.string.NSL_R));
        lights.add(new LightItem(10, (byte) 0x1E, R.string.RFS_L));
        lights.add(new LightItem(11, (byte) 0x1F, R.string.RFS_R));
        lights.add(new LightItem(12, (byte) 0x20, R.string.FRA_H_L));
        lights.add(new LightItem(13, (byte) 0x21, R.string.FRA_H_R));
        lights.add(new LightItem(14, (byte) 0x22, R.string.KZL));
        lights.add(new LightItem(15, (byte) 0x23, R.string.BL_M));
        return lights;
    }

    private LightItem findRearLight(int index) {
        for(Object lightObject : rearLights) {
            LightItem light = ((LightItem) lightObject);
            if(light.getIndex() == index)
                return light;
        }
        return null;
    }

    /**
     * Membership is decided by id alone, not by object identity, so any LightItem carrying a
     * matching id is routed to the front controller.
     */
    private boolean containsFrontLight(LightItem light) {
        for(Object current : frontLights) {
            LightItem currentLight = (LightItem) current;
            if(currentLight.getId() == light.getId())
                return true;
        }
        return false;
    }

    private boolean containsRearLight(LightItem light) {
        for(Object current : rearLights) {
            LightItem currentLight = (LightItem) current;
            if(currentLight.getId() == light.getId())
                return true;
        }
        return false;
    }

    @Override
    public void execute(ResultListener l) {
        // the front lights are controlled by one ecu, while the rear lights are controlled by another
        // to get the current status, read the front first, then read the rear
        enabledLights = new ArrayList();
        // The listener is called only from the callbacks: onFailure at the first step that fails,
        // or onSuccess once, after the rear read.
        readFrontStatus(l);
    }

    /**
     * A light found in neither table fails at once, and nothing is sent.
     */
    @Override
    public void run(LightItem light, StatusListener l) {
        // front and rear need different commands to control lights
        if(containsRearLight(light))
            controlRearLight(light, l);
        else if(containsFrontLight(light))
            controlFrontLight(light, l);
        else
            l.onFailure();
    }

    public void readFrontStatus(ResultListener l) {
        // Front status payload. The reply must carry service id 0x62 and at least three bytes
        // ahead of the per-light bytes.
        byte[] data = new byte[]{(byte) 0x22, (byte) 0x45, (byte) 0x04};
        Request request = new Request((byte) 0x40, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(final AckResponse response) {
                // A failure here ends the chain: readRearStatus is not called, and the listener
                // gets only onFailure.
                if (response.getServiceId() != ((byte) 0x62)) {
                    // invalid response - notify listener, but can't return anything
                    l.onFailure();
                    return;
                }
                // remove first three bytes of response
                byte[] lightStatus = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
                // One byte per light: byte i maps to the front entry with index i, and any value
                // above zero marks it on. For example, remaining bytes 00 05 mean entry 0 is off
                // and entry 1 is on.
                for(int i=0; i<lightStatus.length; i++) {
                    boolean status = false;
                    if(lightStatus[i] > 0x00)
                        status = true;
                    LightItem current = findFrontLight(i);
                    if(current != null) {
                        current.setEnabled(status);
                        // Entries are appended in reply order, so front entries come before rear
                        // ones in the final list.
                        enabledLights.add(current);
                    }
                }
                // get status for rear lights
                readRearStatus(l);
            }

            @Override
            public void onFailure(final Exception exception) {
                // An exception on the front read also stops the chain before the rear read.
                l.onFailure();
            }
        });
    }

    public void readRearStatus(ResultListener l) {
        // The rear read uses a different payload and Request(0x72, ...), yet expects the same
        // reply service id 0x62 as the front read.
        byte[] data = new byte[]{(byte) 0x22, (byte) 0xA5, (byte) 0x33};
        Request request = new Request((byte) 0x72, data);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(final AckResponse response) {
                if (response.getServiceId() != ((byte) 0x62)) {
                    // invalid response - notify listener, but can't return anything
                    l.onFailure();
                    return;
                }
                // remove first three bytes of response
                byte[] lightStatus = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
                // Same byte-per-light decoding as the front, matched against the rear table. Bytes
                // beyond the highest rear index find no entry and are ignored.
                for(int i=0; i<lightStatus.length; i++) {
                    boolean status = false;
                    if(lightStatus[i] > 0x00)
                        status = true;
                    LightItem current = findRearLight(i);
                    if(current != null) {
                        current.setEnabled(status);
                        enabledLights.add(current);
                    }
                }
                // The only point where execute succeeds. The list holds the front entries added
                // earlier followed by the rear ones.
                l.onSuccess(enabledLights);
            }

            @Override
            public void onFailure(final Exception exception) {
                l.onFailure();
            }
        });
    }

    public void controlFrontLight(LightItem light, StatusListener l) {
        // The light id is the last byte, and success requires reply service id 0x6E. The light's
        // enabled flag is not updated here, so a new execute is needed to see the changed state.
        byte[] lightData = new byte[]{(byte) 0x2E, (byte) 0x45, (byte) 0x04, (byte) light.getId()};
        Request request = new Request((byte) 0x40, lightData);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(final AckResponse response) {
                if (response.getServiceId() != ((byte) 0x6E))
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
    }

    public void controlRearLight(LightItem light, StatusListener l) {
        // Rear switching uses a five-byte payload ending in the light id and expects reply service
        // id 0x71, unlike the front path.
        byte[] lightData = new byte[]{(byte) 0x31, (byte) 0x01, (byte) 0xA5, (byte) 0x33, (byte) light.getId()};
        Request request = new Request((byte) 0x72, lightData);
        connection.sendWithProtocol(request, new Adapter.MessageCallback() {
            @Override
            public void onSuccess(final AckResponse response) {
                if (response.getServiceId() != ((byte) 0x71))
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
    }

}
