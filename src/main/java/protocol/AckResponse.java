package protocol;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.communication.can.exceptions.ResponseMessageException;
import parsing.AtResponse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

// A diagnostic answer (service id and data) of an ECU
public class AckResponse {
    public static final int NEGATIVE_RESPONSE = 0x7F;
    public static final int RESPONSE_PENDING = 0x78;
    private static final byte TESTER_ADDRESS = (byte) 0xF1;

    private final byte[] data;
    public long averageResponseTime;

    public AckResponse(byte[] data) {
        this.data = data;
    }

    /**
     * Parses the adapter's text answer: either raw ISO-TP frames (CAN auto formatting off; each line one
     * frame, optionally led by the tester's address F1) or the adapter's own formatting
     * (a length line and "n:" lines for long messages, else one message per line). The last complete
     * message is the answer (an earlier "response pending" is skipped that way).
     */
    public static AckResponse parse(String message) throws ResponseMessageException {
        ArrayList<String> lines = AdapterUtils.splitLines(new AtResponse(message).getCleanedText());
        if (lines.isEmpty()) {
            throw new ResponseMessageException("Empty response");
        }

        byte[] result;
        try {
            if (lines.stream().anyMatch(line -> line.matches("[0-9A-Fa-f]{3}") || line.matches("[0-9A-Fa-f]:.*"))) {
                result = parseFormattedSegments(lines);
            } else if (rawFrameOffset(AdapterUtils.hexToBytes(lines.get(0))) >= 0) {
                result = parseRawFrames(lines);
            } else {
                result = AdapterUtils.hexToBytes(lines.get(lines.size() - 1));
                if (result.length > 1 && result[0] == TESTER_ADDRESS) {
                    result = Arrays.copyOfRange(result, 1, result.length);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new ResponseMessageException("Invalid response: " + message);
        }

        if (result.length == 0) {
            throw new ResponseMessageException("Empty response");
        }
        return new AckResponse(result);
    }

    // Index of the single or first frame's PCI byte in a raw frame, -1 if the line is no such frame
    private static int rawFrameOffset(byte[] frame) {
        int offset = frame.length > 1 && frame[0] == TESTER_ADDRESS ? 1 : 0;
        if (offset >= frame.length) {
            return -1;
        }
        int pci = frame[offset] & 0xFF;
        if (pci >> 4 == 0 && (pci & 0x0F) > 0 && (pci & 0x0F) <= frame.length - offset - 1) {
            return offset;
        }
        if (pci >> 4 == 1 && frame.length - offset >= 3) {
            return offset;
        }
        return -1;
    }

    private static byte[] parseRawFrames(ArrayList<String> lines) throws ResponseMessageException {
        byte[] complete = null;
        ByteArrayOutputStream pending = null;
        int expected = 0;
        int offset = 0;

        for (String line : lines) {
            byte[] frame = AdapterUtils.hexToBytes(line);
            if (pending == null) {
                offset = rawFrameOffset(frame);
                if (offset < 0) {
                    continue;
                }
            }
            if (frame.length <= offset) {
                throw new ResponseMessageException("Invalid frame: " + line);
            }
            int pci = frame[offset] & 0xFF;
            switch (pci >> 4) {
                case 0:
                    int length = pci & 0x0F;
                    if (length > frame.length - offset - 1) {
                        throw new ResponseMessageException("Invalid frame: " + line);
                    }
                    complete = Arrays.copyOfRange(frame, offset + 1, offset + 1 + length);
                    pending = null;
                    break;
                case 1:
                    expected = ((pci & 0x0F) << 8) | (frame[offset + 1] & 0xFF);
                    pending = new ByteArrayOutputStream();
                    pending.write(frame, offset + 2, frame.length - offset - 2);
                    break;
                case 2:
                    if (pending == null) {
                        throw new ResponseMessageException("Consecutive frame without first frame");
                    }
                    pending.write(frame, offset + 1, frame.length - offset - 1);
                    break;
                default:
                    // flow control frames carry no data
                    break;
            }
            if (pending != null && pending.size() >= expected) {
                complete = Arrays.copyOf(pending.toByteArray(), expected);
                pending = null;
            }
        }

        if (complete == null) {
            throw new ResponseMessageException("Incomplete response");
        }
        return complete;
    }

    private static byte[] parseFormattedSegments(ArrayList<String> lines) throws ResponseMessageException {
        int expected = -1;
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        for (String line : lines) {
            if (line.matches("[0-9A-Fa-f]{3}")) {
                expected = Integer.parseInt(line, 16);
                segments.reset();
            } else if (line.matches("[0-9A-Fa-f]:.*")) {
                byte[] bytes = AdapterUtils.hexToBytes(line.substring(2));
                segments.write(bytes, 0, bytes.length);
            }
        }
        if (expected < 0 || segments.size() < expected) {
            throw new ResponseMessageException("Incomplete response");
        }
        return Arrays.copyOf(segments.toByteArray(), expected);
    }

    public byte[] getData() {
        return data;
    }

    public int getServiceId() {
        return data.length > 0 ? data[0] & 0xFF : 0;
    }

    public boolean isNegative() {
        return getServiceId() == NEGATIVE_RESPONSE;
    }

    public int getErrorCode() {
        return isNegative() && data.length > 2 ? data[2] & 0xFF : 0;
    }

    public boolean isPending() {
        return isNegative() && getErrorCode() == RESPONSE_PENDING;
    }
}
