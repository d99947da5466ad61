package adapter;

import android.content.Context;

import java.util.ArrayList;

public class VLinkerBluetoothAdapter extends BluetoothSocketAdapter {
    public VLinkerBluetoothAdapter(Context context) {
        super(context);
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("vLinker MC-Android");
        supportedDeviceNames.add("vLinker MC-IOS");
        supportedDeviceNames.add("vLinker BM-Android");
        supportedDeviceNames.add("vLinker BM-IOS");
        return supportedDeviceNames;
    }
}
