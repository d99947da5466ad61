/*
 * Maps an adapter type string to a new adapter instance. Several types share one class: five types
 * get a WifiCheckedAdapter and five get a SocketAdapter.
 */
package adapter;

import android.content.Context;

public abstract class AdapterFactory {
    /**
     * Matching is exact and case-sensitive. An unknown type returns null, and a null type throws
     * NullPointerException from type.equals.
     */
    public static Adapter createAdapter(Context context, String type) {
        if (type.equals("sim")) {
            // The emulator is the only adapter built with a second argument, a file name.
            return new EmulatorAdapter(context, "sim.json");
        } else if (type.equals("bluetooth")) {
            return new BluetoothSocketAdapter(context);
        } else if (type.equals("veepeak")) {
            return new VeepeakAdapter(context);
        } else if (type.equals("wifi")) {
            return new WifiAdapter(context);
        } else if (type.equals("obdlink_bluetooth")) {
            return new ObdLinkBluetoothAdapter(context);
        } else if (type.equals("obdlink_usb")) {
            return new FtdiAdapter(context);
        } else if (type.equals("unicarscan_bluetooth")) {
            return new UniCarScanBluetoothAdapter(context);
        } else if (type.equals("dcan_usb_interface")) {
            return new UsbAdapter(context);
        } else if (type.equals("enet_cable")) {
            return new EnetCableAdapter(context);
        } else if (
                type.equals("enet_wifi")
                || type.equals("enet_mhd")
                || type.equals("mhd_universal_enet")
                || type.equals("unicarscan_enet")
                || type.equals("bm3")
        ) {
            return new WifiCheckedAdapter(context);
        } else if (
                type.equals("mhd")
                || type.equals("thor")
                || type.equals("mhd_universal_can")
                || type.equals("mhd_universal_kline")
                || type.equals("xhp")
        ) {
            return new SocketAdapter(context);
        } else if (type.equals("vlinker_wifi")) {
            return new VLinkerWifiAdapter(context);
        } else if (type.equals("vlinker_bluetooth")) {
            return new VLinkerBluetoothAdapter(context);
        } else if (type.equals("obdlink_cx")) {
            return new ObdLinkCxAdapter(context);
        } else if (type.equals("nexlink")) {
            return new NexlinkAdapter(context);
        }
        // Callers must check for null, since an unknown type does not throw here.
        return null;
    }
}
