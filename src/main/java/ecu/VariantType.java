package ecu;

// Whether an ECU variant is one of the variants listed in EcuVariant.getVariantType()
public class VariantType {
    public static final int OTHER = 0;
    public static final int LISTED = 1;
}
