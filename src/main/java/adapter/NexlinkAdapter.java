package adapter;

import android.content.Context;

import java.util.ArrayList;

public class NexlinkAdapter extends BluetoothLeAdapter {
    public NexlinkAdapter(Context context) {
        super(context);
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("NEXLINK");
        return supportedDeviceNames;
    }
}
