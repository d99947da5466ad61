/*
 * Decodes the raw bytes of one sensor reply into a number, using the DataDefinition held by a
 * SensorValue. The constructor reads 1, 2 or 4 big-endian bytes according to the type code and
 * sign-extends them when the type is signed. It then applies raw * mul / div + add. For relative
 * definitions it subtracts the lowest value seen so far for the same unique key, which is kept in
 * a static map shared by every instance until resetRunningMin clears it.
 */
package ecu;

import java.util.Date;
import java.util.HashMap;

public class DecodedValue {
    private SensorValue definition;
    private int rawValue;
    private double value;
    private long timestamp;
    /**
     * Keyed by DataDefinition.getUniqueKey, so definitions that share an identifier but read
     * different byte offsets keep separate minimums across all instances.
     */
    private static HashMap<String, Double> runningMin = new HashMap<>();

    public DecodedValue(SensorValue definition, byte[] data) throws Exception {
        this.timestamp = new Date().getTime();
        this.definition = definition;

        int rawValue = 0;
        // Bytes are read big-endian from the start of data, and extra trailing bytes are ignored.
        // A type code of 0 leaves the raw value at 0 without any length check.
        if (definition.getDescriptor().getDataTypeCode() == 1) {
            if (data.length < 1)
                throw new Exception("Invalid data length");
            rawValue = data[0] & 0xFF;
        } else if (definition.getDescriptor().getDataTypeCode() == 2) {
            if (data.length < 2)
                throw new Exception("Invalid data length");
            rawValue = ((data[0] & 0xFF) << 8)
                + (data[1] & 0xFF);
        } else if (definition.getDescriptor().getDataTypeCode() == 4) {
            if (data.length < 4)
                throw new Exception("Invalid data length");
            rawValue = ((data[0] & 0xFF) << 24)
                + ((data[1] & 0xFF) << 16)
                + ((data[2] & 0xFF) << 8)
                + (data[3] & 0xFF);
        }

        // two's complement for signed data types
        boolean isSigned = isSigned(definition.getDescriptor());
        // Example for one byte: 0xFE is 254 with bit 7 set, and ~254 & 0xFF is 1, so the result is
        // -(1 + 1) = -2. The 2-byte case works the same way using bit 15.
        if (isSigned) {
            if (definition.getDescriptor().getDataTypeCode() == 1) {
                if ((rawValue & 0x80) == 0x80)
                    rawValue = -1 * (1 + (~rawValue & 0xFF));
            } else if (definition.getDescriptor().getDataTypeCode() == 2) {
                if ((rawValue & 0x8000) == 0x8000)
                    rawValue = -1 * (1 + (~rawValue & 0xFFFF));
            } else if (definition.getDescriptor().getDataTypeCode() == 4) {
                if ((rawValue & 0x80000000) == 0x80000000)
                    rawValue = -1 * (1 + (~rawValue & 0xFFFFFFFF));
            }
        }

        this.rawValue = rawValue;
        // Example: raw 1200 with mul 1, div 10 and add -40 gives 1200 * 1 / 10 - 40 = 80.0. The
        // multiplication happens before the division, in double.
        double value = (double) rawValue * definition.getDescriptor().getMul() / definition.getDescriptor().getDiv()
            + definition.getDescriptor().getAdd();

        // relative values are measured from the lowest value of the sensor seen so far
        if (this.getDefinition().getDescriptor().isRelative()) {
            // For example, readings 12, 15 and 10 decode to 0, 3 and 0, as the stored minimum goes
            // from 12 to 12 to 10.
            String key = definition.getDescriptor().getUniqueKey();
            double runningMin = Math.min(DecodedValue.runningMin.getOrDefault(key, Double.MAX_VALUE), value);
            value = value - runningMin;
            if (value < 0) {
                runningMin = value;
                value = 0;
            }
            DecodedValue.runningMin.put(key, runningMin);
        }
        this.value = value;
    }

    private Boolean isSigned(DataDefinition dataType) {
        // "unsigned" also contains "signed", so it is excluded first; a type naming neither counts
        // as unsigned. This relies on DataDefinition having lowercased the type.
        return !dataType.getDataType().contains("unsigned") && dataType.getDataType().contains("signed");
    }

    /**
     * Forgets every stored minimum, so the next relative reading for each key decodes to 0 again.
     */
    public static void resetRunningMin() {
        DecodedValue.runningMin.clear();

    }

    public SensorValue getDefinition() {
        return definition;
    }

    public int getRawValue() {
        return rawValue;
    }

    public double getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
