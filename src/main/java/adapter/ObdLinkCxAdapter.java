package adapter;

import android.content.Context;

import java.util.ArrayList;

public class ObdLinkCxAdapter extends BluetoothLeAdapter {
    public ObdLinkCxAdapter(Context context) {
        super(context);
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("OBDLink CX");
        return supportedDeviceNames;
    }
}
