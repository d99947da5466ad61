package adapter;

import android.content.Context;

import java.util.ArrayList;

public class VeepeakAdapter extends BluetoothLeAdapter {
    public VeepeakAdapter(Context context) {
        super(context);
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("VEEPEAK");
        supportedDeviceNames.add("OBDBLE");
        return supportedDeviceNames;
    }
}
