/*
 * Holds one readable measurement described by a JSON object. It records where the measurement sits
 * (a hex identifier and an optional byte offset), how many raw bytes it spans, whether it is
 * signed, and the linear scale (mul, div, add) that turns raw counts into a value in its unit. The
 * constructor reads every field once, and the getters only return those fields or derive values
 * from them. DecodedValue reads the type code, signedness, scale, relative flag and unique key
 * when it decodes bytes. The display name is chosen once, from the default locale at construction
 * time.
 */
package ecu;

import com.google.gson.JsonObject;

import java.util.Locale;

public class DataDefinition {
    private String identifier;
    private String unit;
    private String info;
    private String resultName;
    private String name;
    private String label;
    private String dataType;
    private String arg;
    private int byteOffset;
    private double mul;
    private double add;
    private double div;
    private Boolean relative;
    private Boolean dpfRelated;
    private int sortOrder;

    /**
     * The members id, unit, name, arg, mul, add, div and dataType must be present. Gson's
     * JsonObject.get returns null for a missing member, so the following getAs call throws. The
     * other members are optional and keep the defaults set below.
     */
    public DataDefinition(JsonObject dataJson) {
        identifier = dataJson.get("id").getAsString();
        unit = dataJson.get("unit").getAsString();

        info = "";
        resultName = "";
        label = "";
        // -1 marks "no byte offset"; getUniqueKey leaves a negative offset out of the key.
        byteOffset = -1;

        dpfRelated = false;
        relative = false;

        if (dataJson.has("info"))
            info = dataJson.get("info").getAsString();

        if (dataJson.has("resultName"))
            resultName = dataJson.get("resultName").getAsString();

        if (dataJson.has("label"))
            label = dataJson.get("label").getAsString();

        if (dataJson.has("byte"))
            byteOffset = dataJson.get("byte").getAsInt();

        // These flags count as true only for the integer 1; any other number gives false.
        if (dataJson.has("isDPFRelated"))
            dpfRelated = dataJson.get("isDPFRelated").getAsInt() == 1;

        if (dataJson.has("isRelative"))
            relative = dataJson.get("isRelative").getAsInt() == 1;

        // A definition without sortOrder is given 99.
        if (dataJson.has("sortOrder"))
            this.sortOrder = dataJson.get("sortOrder").getAsInt();
        else
            this.sortOrder = 99;

        JsonObject nameJson = (JsonObject) dataJson.get("name");
        // Only German and Japanese have their own entries; every other language falls back to
        // "en". The chosen language key must exist in the name object.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("de")) {
            name = nameJson.get("de").getAsString();
        } else if (language.equals("ja")) {
            name = nameJson.get("ja").getAsString();
        } else {
            name = nameJson.get("en").getAsString();
        }

        arg = dataJson.get("arg").getAsString();
        mul = dataJson.get("mul").getAsDouble();
        add = dataJson.get("add").getAsDouble();
        div = dataJson.get("div").getAsDouble();
        // Lowercased here so the substring tests in getDataTypeCode and DecodedValue.isSigned
        // match regardless of case.
        dataType = dataJson.get("dataType").getAsString().toLowerCase();
    }

    public double getAdd() {
        return add;
    }

    public String getArg() {
        return arg;
    }

    public int getOffset() {
        return byteOffset;
    }

    /**
     * Returns the raw width in bytes, tested in this order: "char" gives 1, "integer" or "int"
     * gives 2, "long" gives 4, anything else gives 0. The order matters: "long int" contains "int"
     * and yields 2, and "unsigned char" yields 1. getLength returns the same number.
     */
    public int getDataTypeCode() {
        if (dataType.contains("char"))
            return 1;
        if (dataType.contains("integer") || dataType.contains("int"))
            return 2;
        if (dataType.contains("long"))
            return 4;
        return 0;
    }

    public String getDataType() {
        return dataType;
    }

    public double getDiv() {
        return div;
    }

    /**
     * Skips the first two characters of the identifier and parses the rest as hex, so "0x1A2B"
     * gives 6699. An identifier shorter than two characters, or one with non-hex digits after
     * them, throws.
     */
    public int getAddress() {
        return Integer.parseInt(identifier.substring(2), 16);
    }

    public String getId() {
        return identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getLength() {
        return getDataTypeCode();
    }

    public Boolean isDpfRelated() {
        return dpfRelated;
    }

    public Boolean isRelative() {
        return relative;
    }

    public String getName() {
        return name;
    }

    public double getMul() {
        return mul;
    }

    public String getResultName() {
        return resultName;
    }

    public int getSortOrder(){
        return sortOrder;
    }

    /**
     * Builds the identifier plus offset, which keys the running minimum of relative values. For
     * example, identifier "0x10" with byte 3 gives "0x103", and without a byte it gives just
     * "0x10".
     */
    public String getUniqueKey() {
        if (byteOffset < 0)
            return identifier;
        else
            return String.format("%s%d", identifier, byteOffset);
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Named unit constants; nothing in this class maps the free-text unit field onto one of them.
     */
    public enum Unit {
        UNKNOWN,
        DEGREES_CELSIUS,
        DEGREES_FAHRENHEIT,
        METERS,
        KILOMETERS,
        MILES,
        FEET,
        HECTO_PASCAL,
        KILO_PASCAL,
        BAR,
        POUND_FORCE_PER_SQUARE_INCH,
        KILOMETERS_PER_HOUR,
        MILES_PER_HOUR,
        NEWTON_METERS,
        POUND_FOOT,
        LITRES,
        GALLONS,
        MEGA_PASCAL,
        REVOLUTIONS_PER_MINUTE,
        PERCENT,
        SECONDS,
        MINUTES,
        HOURS,
        ZERO_TO_ONE,
        ZERO_TO_N,
        VOLT,
        MILLI_VOLT,
        HEX,
    }
}
