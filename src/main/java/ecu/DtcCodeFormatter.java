/*
 * Builds text forms of a fault code from a one-byte prefix and a reply buffer, reading only bytes
 * 10 to 13: bytes 10 and 11 as two hex digits each, and bytes 12 and 13 as characters.
 */
package ecu;

import java.util.ArrayList;
import java.util.IllegalFormatCodePointException;

public class DtcCodeFormatter {
    private byte  prefix;
    private byte[] data;

    public DtcCodeFormatter(byte prefix, byte[] data) {
        this.prefix = prefix;
        this.data = data;
    }

    public  String getHexCode() {
        // Needs at least 12 bytes of data; for example, bytes 0x2A and 0x0B give "2A0B".
        return String.format("%02X%02x", data[10], data[11]).toUpperCase();
    }

    public ArrayList<String> getDtcVariants() {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // With prefix 5 and suffix "AB", the entries are "05 .AB. 2A0B", "05 00AB 2A0B" and
            // "05 ---- 2A0B". A negative suffix byte is not a valid code point for %c, and the
            // exception raised on this first add leaves the list empty.
            result.add(String.format("%02X .%s. %s", prefix, getSuffix(), getHexCode()));
            result.add(String.format("%02X 00%s %s", prefix, getSuffix(), getHexCode()));
            result.add(String.format("%02X ---- %s", prefix, getHexCode()));
        } catch (IllegalFormatCodePointException e) {

        }
        return result;
    }

    public String getSuffix() {

        return String.format("%c%c", data[12], data[13]).toUpperCase();
    }
}
