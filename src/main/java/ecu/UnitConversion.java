/*
 * A linear conversion between two DataDefinition units: convert returns offset + from * multiplier
 * / divisor, and the unit pair is only stored and returned.
 */
package ecu;

public class UnitConversion {
    private DataDefinition.Unit fromUnit;
    private DataDefinition.Unit toUnit;
    private double offset;
    private double multiplier;
    private double divisor;

    public UnitConversion(DataDefinition.Unit fromUnit, DataDefinition.Unit toUnit,
                          double offset, double multiplier, double divisor) {
        this.fromUnit = fromUnit;
        this.toUnit = toUnit;
        this.offset = offset;
        this.multiplier = multiplier;
        this.divisor = divisor;
    }

    /**
     * The offset is added after scaling, so offset 32, multiplier 9 and divisor 5 turn 100 into 32
     * + 900 / 5 = 212.
     */
    public double convert(double from) {
        return offset + (from * multiplier / divisor);
    }

    public DataDefinition.Unit getFromUnit() {
        return fromUnit;
    }

    public DataDefinition.Unit getToUnit() {
        return toUnit;
    }
}
