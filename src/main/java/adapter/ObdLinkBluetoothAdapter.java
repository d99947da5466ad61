package adapter;

import android.content.Context;

import java.util.ArrayList;

public class ObdLinkBluetoothAdapter extends BluetoothSocketAdapter {
    public ObdLinkBluetoothAdapter(Context context) {
        super(context);
    }

    // OBDLink adapters add their serial number to the device name
    @Override
    protected Boolean isSupportedDeviceName(String deviceName) {
        for (Object name : getSupportedDeviceNames()) {
            if (deviceName.startsWith((String) name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("OBDLink MX");
        supportedDeviceNames.add("OBDLink LX");
        return supportedDeviceNames;
    }
}
