package ecu;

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

    public DataDefinition(com.google.gson.j_2 dataJson) {
        identifier = dataJson.F("id").q();
        unit = dataJson.F("unit").q();

        info = "";
        resultName = "";
        label = "";
        byteOffset = -1;

        dpfRelated = false;
        relative = false;

        if (dataJson.G("info"))
            info = dataJson.F("info").q();

        if (dataJson.G("resultName"))
            resultName = dataJson.F("resultName").q();

        if (dataJson.G("label"))
            label = dataJson.F("label").q();

        if (dataJson.G("byte"))
            byteOffset = dataJson.F("byte").g();

        if (dataJson.G("isDPFRelated"))
            dpfRelated = dataJson.F("isDPFRelated").g() == 1;

        if (dataJson.G("isRelative"))
            relative = dataJson.F("isRelative").g() == 1;

        if (dataJson.G("sortOrder"))
            this.sortOrder = dataJson.F("sortOrder").g();
        else
            this.sortOrder = 99;

        com.google.gson.j_2 nameJson = (com.google.gson.j_2) dataJson.F("name");
        String language = Locale.getDefault().getLanguage();
        if (language.equals("de")) {
            name = nameJson.F("de").q();
        } else if (language.equals("ja")) {
            name = nameJson.F("ja").q();
        } else {
            name = nameJson.F("en").q();
        }

        arg = dataJson.F("arg").q();
        mul = dataJson.F("mul").d();
        add = dataJson.F("add").d();
        div = dataJson.F("div").d();
        dataType = dataJson.F("dataType").q().toLowerCase();
    }

    public double getAdd() {
        return add;
    }

    public String getArg() {
        return arg;
    }

    public int getByteOffset() {
        return byteOffset;
    }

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

    public int getNumericId() {
        return Integer.parseInt(identifier.substring(2), 16);
    }

    public String getId() {
        return identifier;
    }

    public Boolean isDpfRelated() {
        return dpfRelated;
    }

    public Boolean isRelative() {
        return relative;
    }

    public String getLocalizedName() {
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

    public String getUniqueKey() {
        if (byteOffset < 0)
            return identifier;
        else
            return String.format("%s%d", identifier, byteOffset);
    }

    public String getUnit() {
        return unit;
    }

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
