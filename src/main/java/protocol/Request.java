package protocol;

import parsing.AdapterUtils;
import messages.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request {
    public static final byte BROADCAST_ADDRESS = (byte) 0xDF;

    // ISO-TP with extended addressing: the adapter puts the target address in front of each frame
    private static final int SINGLE_FRAME_DATA = 6;
    private static final int FIRST_FRAME_DATA = 5;
    private static final int CONSECUTIVE_FRAME_DATA = 6;

    private final byte target;
    private final byte[] data;
    private final boolean noResponse;

    public Request(byte target, byte[] data) {
        this(target, data, false);
    }

    public Request(byte target, byte[] data, boolean noResponse) {
        this.target = target;
        this.data = data;
        this.noResponse = noResponse;
    }

    public byte getTarget() {
        return target;
    }

    public byte getProtocol() {
        return target;
    }

    public byte[] getData() {
        return data;
    }

    public boolean expectsNoResponse() {
        return noResponse;
    }

    public boolean isBroadcast() {
        return target == BROADCAST_ADDRESS;
    }

    public boolean isMultiFrame() {
        return data.length > SINGLE_FRAME_DATA;
    }

    public List<Frame> getFrames() {
        List<Frame> frames = new ArrayList<>();
        if (data.length == 0) {
            return frames;
        }

        if (!isMultiFrame()) {
            byte[] frame = new byte[data.length + 1];
            frame[0] = (byte) data.length;
            System.arraycopy(data, 0, frame, 1, data.length);
            frames.add(new Frame(frame));
            return frames;
        }

        byte[] first = new byte[2 + FIRST_FRAME_DATA];
        first[0] = (byte) (0x10 | ((data.length >> 8) & 0x0F));
        first[1] = (byte) data.length;
        System.arraycopy(data, 0, first, 2, FIRST_FRAME_DATA);
        frames.add(new Frame(first));

        int sequence = 1;
        for (int offset = FIRST_FRAME_DATA; offset < data.length; offset += CONSECUTIVE_FRAME_DATA) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(offset + CONSECUTIVE_FRAME_DATA, data.length));
            byte[] frame = new byte[chunk.length + 1];
            frame[0] = (byte) (0x20 | (sequence & 0x0F));
            System.arraycopy(chunk, 0, frame, 1, chunk.length);
            frames.add(new Frame(frame));
            sequence++;
        }
        return frames;
    }

    @Override
    public String toString() {
        return AdapterUtils.toHex(data);
    }
}
