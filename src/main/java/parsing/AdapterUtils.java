package parsing;

import java.util.ArrayList;
import java.util.Locale;

public final class AdapterUtils {
    private static final String[] ERROR_RESPONSES = {
            "?", "NO DATA", "ERROR", "UNABLE TO CONNECT", "CAN ERROR", "BUS BUSY", "BUS ERROR",
            "BUFFER FULL", "DATA ERROR", "FB ERROR", "LV RESET", "STOPPED"
    };

    private AdapterUtils() {
    }

    public static ArrayList<String> splitLines(String text) {
        ArrayList<String> lines = new ArrayList<>();
        for (String line : text.split("[\\r\\n]+")) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static byte[] hexToBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            builder.append(String.format(Locale.ROOT, "%02X", bytes[i]));
        }
        return builder.toString();
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format(Locale.ROOT, "%02X", b));
        }
        return builder.toString();
    }

    public static boolean isErrorResponse(String response) {
        if (response == null) {
            return true;
        }
        String text = response.trim().toUpperCase(Locale.ROOT);
        for (String error : ERROR_RESPONSES) {
            if (text.equals(error) || (error.length() > 1 && text.contains(error))) {
                return true;
            }
        }
        return false;
    }
}
