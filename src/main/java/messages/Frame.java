package messages;

import parsing.AdapterUtils;

// One CAN frame of a segmented (ISO-TP) request, sent to the adapter as hex digits
public class Frame {
    private final byte[] bytes;

    public Frame(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        return AdapterUtils.toHex(bytes);
    }
}
