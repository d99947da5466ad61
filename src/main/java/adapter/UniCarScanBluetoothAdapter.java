package adapter;

import android.content.Context;

import java.util.ArrayList;

public class UniCarScanBluetoothAdapter extends BluetoothSocketAdapter {
    public UniCarScanBluetoothAdapter(Context context) {
        super(context);
    }

    @Override
    protected ArrayList getSupportedDeviceNames() {
        ArrayList supportedDeviceNames = new ArrayList();
        supportedDeviceNames.add("UCSI-2000");
        supportedDeviceNames.add("UCSI-2100");
        return supportedDeviceNames;
    }
}
