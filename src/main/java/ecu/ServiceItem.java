package ecu;

import android.content.Context;

import io.raldelor.bimmerlink.R;

import java.util.ArrayList;

// One condition based service (CBS) entry read from an ECU with 22 10 01.
public class ServiceItem {
    public static final int TYPE_UNSUPPORTED = 0;
    public static final int TYPE_SHORT = 1;
    public static final int TYPE_LONG = 2;

    private static final int[] TITLES = {R.string.service_engine_oil, R.string.service_brake_pads_front,
            R.string.service_brake_pads_rear, R.string.service_brake_fluid, R.string.service_microfilter,
            R.string.service_vehicle_check, R.string.service_inspection};

    private byte address;
    private int type;
    private int code;
    private int remaining;
    private int count;
    private int dueMonth;
    private int dueYear;

    // data: 62 10 01 <n>, then n records of 5 (short) or 11 (long) bytes:
    // code, remaining %, service count, due month (1-12), due year - 2000 (0xFF: no date); long records carry 6 more bytes.
    public static ArrayList parseResponse(int type, byte address, byte[] data) {
        ArrayList items = new ArrayList();
        if (data.length < 4) {
            return items;
        }
        int size = type == TYPE_LONG ? 11 : 5;
        int n = data[3] & 0xFF;
        for (int i = 0, offset = 4; i < n && offset + size <= data.length; i++, offset += size) {
            ServiceItem item = new ServiceItem();
            item.address = address;
            item.type = type;
            item.code = data[offset] & 0xFF;
            item.remaining = data[offset + 1] & 0xFF;
            item.count = data[offset + 2] & 0xFF;
            item.dueMonth = data[offset + 3] & 0xFF;
            item.dueYear = data[offset + 4] & 0xFF;
            items.add(item);
        }
        return items;
    }

    public String getTitle(Context context) {
        if (code >= 1 && code <= TITLES.length) {
            return context.getString(TITLES[code - 1]);
        }
        return String.format(context.getString(R.string.service_unknown_format), code);
    }

    public String getDueTo(Context context) {
        if (dueMonth < 1 || dueMonth > 12 || dueYear == 0xFF) {
            return null;
        }
        return String.format(context.getString(R.string.service_due_format), dueMonth, 2000 + dueYear);
    }

    public byte getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getCount() {
        return count;
    }
}
