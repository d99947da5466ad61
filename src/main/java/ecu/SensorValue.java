/*
 * Turns a data definition's readings into display values. The raw unit string is matched to a Unit
 * and may be converted by a built-in metric step. It may then be converted again by an imperial
 * step when the "unit" preference is anything other than "metric". The result is shown with
 * per-unit decimal places, as hh:mm:ss for time units, or as hex. Each formatValue call also
 * updates a lowest and highest value in the default SharedPreferences, keyed by the display unit
 * text and the descriptor's unique key; a per-sensor chart flag is stored there too. Equality and
 * hashing depend only on the descriptor's arg.
 */
package ecu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public class SensorValue {

    /**
     * Conversion tables are built on first use and then shared by every instance; the metric table
     * is consulted whatever the unit preference is.
     */
    private static ArrayList metricConversions;
    private static ArrayList imperialConversions;
    private DataDefinition descriptor;
    /**
     * In-memory chart flag, separate from the stored flag that isChartEnabledStored reads and
     * saveChartEnabled writes.
     */
    private boolean chartEnabled;

    public SensorValue(DataDefinition descriptor) {
        super();
        this.descriptor = descriptor;
    }

    /**
     * Searches only the metric table and returns the first conversion whose source unit matches,
     * or null. The table holds entries for HECTO_PASCAL and METERS only.
     */
    private UnitConversion findConversion(DataDefinition.Unit unit) {
        ArrayList unitConversions = SensorValue.buildMetricConversions();
        Iterator iterator = unitConversions.iterator();

        while (iterator.hasNext()) {
            UnitConversion unitConversion = (UnitConversion) iterator.next();
            if (unitConversion.getFromUnit() == unit) {
                return unitConversion;
            }
        }

        return null;
    }

    private static ArrayList buildMetricConversions() {
        if (SensorValue.metricConversions != null) {
            return metricConversions;
        }

        metricConversions = new ArrayList();
        metricConversions.add(new UnitConversion(DataDefinition.Unit.HECTO_PASCAL, DataDefinition.Unit.BAR, 0.0, 0.001, 1.0));
        metricConversions.add(new UnitConversion(DataDefinition.Unit.METERS, DataDefinition.Unit.KILOMETERS, 0.0, 1.0, 1000.0));

        return metricConversions;
    }

    /**
     * Returns null whenever the "unit" preference is "metric" or absent. Any other stored value
     * enables the imperial table, which is searched for the first conversion from the given unit.
     */
    public static UnitConversion findImperialConversion(DataDefinition.Unit unit) {
        String unitString = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getBaseContext()).getString("unit", "metric");
        if (unitString.equals("metric")) {
            return null;
        }
        ArrayList unitConversions = SensorValue.buildImperialConversions();
        Iterator iterator = unitConversions.iterator();

        while (iterator.hasNext()) {
            UnitConversion unitConversion = (UnitConversion) iterator.next();
            if (unitConversion.getFromUnit() == unit) {
                return unitConversion;
            }
        }

        return null;
    }

    private static ArrayList buildImperialConversions() {
        if (SensorValue.imperialConversions != null) {
            return imperialConversions;
        }

        imperialConversions = new ArrayList();
        imperialConversions.add(new UnitConversion(DataDefinition.Unit.DEGREES_CELSIUS, DataDefinition.Unit.DEGREES_FAHRENHEIT, 32.0, 1.8, 1.0));
        imperialConversions.add(new UnitConversion(DataDefinition.Unit.KILOMETERS, DataDefinition.Unit.MILES, 0.0, 0.621371, 1.0));
        imperialConversions.add(new UnitConversion(DataDefinition.Unit.KILOMETERS_PER_HOUR, DataDefinition.Unit.MILES_PER_HOUR, 0.0, 0.621371, 1.0));
        imperialConversions.add(new UnitConversion(DataDefinition.Unit.BAR, DataDefinition.Unit.POUND_FORCE_PER_SQUARE_INCH, 0.0, 14.5038, 1.0));

        return imperialConversions;
    }

    /**
     * Maps a unit to its localized label. The three time units get an empty label because
     * formatValue shows them as hh:mm:ss. Units not listed here, such as HEX, MILLI_VOLT and
     * UNKNOWN, get null, which makes getUnitText fall back to the descriptor's own unit text.
     */
    public static String getUnitLabel(Context context, DataDefinition.Unit unit) {
        if (unit == DataDefinition.Unit.DEGREES_CELSIUS) {
            return context.getString(R.string.DEGREES_CELSIUS);
        } else if (unit == DataDefinition.Unit.DEGREES_FAHRENHEIT) {
            return context.getString(R.string.DEGREES_FAHRENHEIT);
        } else if (unit == DataDefinition.Unit.METERS) {
            return context.getString(R.string.METERS);
        } else if (unit == DataDefinition.Unit.KILOMETERS) {
            return context.getString(R.string.KILOMETERS);
        } else if (unit == DataDefinition.Unit.MILES) {
            return context.getString(R.string.MILES);
        } else if (unit == DataDefinition.Unit.FEET) {
            return context.getString(R.string.FEET);
        } else if (unit == DataDefinition.Unit.HECTO_PASCAL) {
            return context.getString(R.string.HECTO_PASCAL);
        } else if (unit == DataDefinition.Unit.KILO_PASCAL) {
            return context.getString(R.string.KILO_PASCAL);
        } else if (unit == DataDefinition.Unit.BAR) {
            return context.getString(R.string.BAR);
        } else if (unit == DataDefinition.Unit.POUND_FORCE_PER_SQUARE_INCH) {
            return context.getString(R.string.POUND_FORCE_PER_SQUARE_INCH);
        } else if (unit == DataDefinition.Unit.KILOMETERS_PER_HOUR) {
            return context.getString(R.string.KILOMETERS_PER_HOUR);
        } else if (unit == DataDefinition.Unit.MILES_PER_HOUR) {
            return context.getString(R.string.MILES_PER_HOUR);
        } else if (unit == DataDefinition.Unit.NEWTON_METERS) {
            return context.getString(R.string.NEWTON_METERS);
        } else if (unit == DataDefinition.Unit.POUND_FOOT) {
            return context.getString(R.string.POUND_FOOT);
        } else if (unit == DataDefinition.Unit.LITRES) {
            return context.getString(R.string.LITRES);
        } else if (unit == DataDefinition.Unit.GALLONS) {
            return context.getString(R.string.GALLONS);
        } else if (unit == DataDefinition.Unit.MEGA_PASCAL) {
            return context.getString(R.string.MEGA_PASCAL);
        } else if (unit == DataDefinition.Unit.REVOLUTIONS_PER_MINUTE) {
            return context.getString(R.string.REVOLUTIONS_PER_MINUTE);
        } else if (unit == DataDefinition.Unit.PERCENT) {
            return context.getString(R.string.PERCENT);
        } else if (unit == DataDefinition.Unit.SECONDS) {
            return "";
        } else if (unit == DataDefinition.Unit.MINUTES) {
            return "";
        } else if (unit == DataDefinition.Unit.HOURS) {
            return "";
        } else if (unit == DataDefinition.Unit.ZERO_TO_ONE) {
            return context.getString(R.string.ZERO_TO_ONE);
        } else if (unit == DataDefinition.Unit.ZERO_TO_N) {
            return context.getString(R.string.ZERO_TO_N);
        } else if (unit == DataDefinition.Unit.VOLT) {
            return context.getString(R.string.VOLT);
        }

        return null;
    }

    /**
     * Reads the stored chart flag under "<uniqueKey>chart", defaulting to true when nothing was
     * saved.
     */
    public Boolean isChartEnabledStored(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(String.format("%schart", this.getDescriptor().getUniqueKey()), true);
    }

    /**
     * Produces the display value for one decoded reading. As a side effect it may raise the stored
     * maximum or lower the stored minimum for this sensor's current display unit.
     */
    public FormattedValue formatValue(Context context, DecodedValue decodedValue) {
        FormattedValue formattedValue = new FormattedValue();
        double value = decodedValue.getValue();
        // The metric step runs first and the imperial lookup starts from its target unit. With an
        // imperial preference, metres therefore become kilometres and then miles, and hecto-pascal
        // becomes bar and then pounds per square inch.
        UnitConversion metricConversion = findConversion(parseUnit());
        UnitConversion imperialConversion = null;

        if (metricConversion != null) {
            value = metricConversion.convert(value);
            imperialConversion = findImperialConversion(metricConversion.getToUnit());
        } else {
            imperialConversion = findImperialConversion(parseUnit());
        }

        if (imperialConversion != null) {
            value = imperialConversion.convert(value);
        }

        // NumberFormat.getInstance uses the default locale, so the decimal separator may be a
        // comma.
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Decimal places follow the final display unit, e.g. 0 for miles, 3 for bar or psi, 2 for
        // volts.
        numberFormat.setMaximumFractionDigits(this.getDecimalPlaces());
        numberFormat.setMinimumFractionDigits(this.getDecimalPlaces());

        String text = numberFormat.format(value);

        if (getUnit() == DataDefinition.Unit.SECONDS || getUnit() == DataDefinition.Unit.MINUTES || getUnit() == DataDefinition.Unit.HOURS) {
            // SECONDS uses the converted value truncated toward zero. MINUTES and HOURS are
            // rebuilt below from the unconverted decoded value times 60 or 3600.
            int totalSeconds = (int) (long) value;

            if (getUnit() == DataDefinition.Unit.MINUTES) {
                totalSeconds = (int) (decodedValue.getValue() * 60);
            } else if (getUnit() == DataDefinition.Unit.HOURS) {
                totalSeconds = (int) (decodedValue.getValue() * 60 * 60);
            }

            // Splits into hours, minutes and seconds: 3725 seconds gives 1 hour with 125 left,
            // then 2 minutes and 5 seconds, shown as "01:02:05". 1.5 hours becomes 5400 seconds,
            // shown as "01:30:00".
            int hours = totalSeconds / 3600;
            int remainder = totalSeconds - hours * 3600;
            int minutes = remainder / 60;
            int seconds = remainder - minutes * 60;

            text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else if (getUnit() == DataDefinition.Unit.HEX) {
            // Hex display uses the raw value, not the converted one, in upper case after "0x".
            text = String.format("0x%X", decodedValue.getRawValue());
        } else {
            try {
                // Reading the text back rounds value to the shown decimal places: 3.14159 with 2
                // places becomes "3.14" and then 3.14. If parsing fails, the unrounded value is
                // kept, and time and hex readings skip this step.
                value = numberFormat.parse(text).doubleValue();
            } catch (ParseException ignored) {

            }
        }

        // Avoid showing a negative zero
        if (text.equals("-0") || text.equals("-0,0") || text.equals("-0.0") || text.equals("-0,00") || text.equals("-0.00")) {
            // With 0 decimal places, -0.3 formats as "-0". Replacing it with a formatted 0 keeps
            // the minimum fraction digits, so 2 places show "0.00" in a locale using a dot.
            text = numberFormat.format(0L);
        }

        formattedValue.setValue(value);
        formattedValue.setText(text);
        formattedValue.setUnitText(getUnitText(context));

        // Stored extremes default to -Double.MAX_VALUE for the max and Double.MAX_VALUE for the
        // min, so the first reading replaces both.
        double storedMax = getStoredMax(context);
        if (value > storedMax) {
            saveMax(context, value);
            storedMax = value;
        }

        double storedMin = getStoredMin(context);
        if (value < storedMin) {
            saveMin(context, value);
            storedMin = value;
        }

        formattedValue.setMin(storedMin);
        formattedValue.setMax(storedMax);

        // If the max still equals its unset default, the min is reported as the max. This happens
        // when no reading has ever compared greater, such as a NaN value.
        if (formattedValue.getMax() == -Double.MAX_VALUE) {
            formattedValue.setMax(formattedValue.getMin());
        }

        return formattedValue;
    }

    /**
     * Returns the unit the value is finally shown in: the imperial target if one applies, else the
     * metric target, else the parsed unit. "hPa" gives POUND_FORCE_PER_SQUARE_INCH with an
     * imperial preference and BAR otherwise; "°C" becomes DEGREES_FAHRENHEIT only with an imperial
     * preference.
     */
    public DataDefinition.Unit getUnit() {
        DataDefinition.Unit parsedUnit = parseUnit();
        UnitConversion conversion = findConversion(parsedUnit);
        if (conversion != null) {
            UnitConversion imperialConversion = findImperialConversion(conversion.getToUnit());
            if (imperialConversion == null) {
                return conversion.getToUnit();
            }
            return imperialConversion.getToUnit();
        }
        UnitConversion imperialConversion = findImperialConversion(parsedUnit);
        return imperialConversion != null ? imperialConversion.getToUnit() : parsedUnit;
    }

    /**
     * Prefers the localized label of the display unit. When there is none, it returns the
     * descriptor's raw unit text, with null and "-" both becoming an empty string.
     */
    public String getUnitText(Context context) {
        DataDefinition.Unit unit = getUnit();
        String unitLabel = SensorValue.getUnitLabel(context, unit);
        if (unitLabel != null) {
            return unitLabel;
        }
        String unitText = getDescriptor().getUnit();
        if (unitText == null) {
            unitText = "";
        }
        if (unitText.equals("-")) {
            unitText = "";
        }
        if (unitText.length() < 1) {
            return "";
        }
        return unitText;
    }

    /**
     * Zero places for the whole-number units listed, three for BAR and
     * POUND_FORCE_PER_SQUARE_INCH, and two for every other unit, including VOLT, LITRES,
     * NEWTON_METERS, HEX and UNKNOWN.
     */
    public int getDecimalPlaces() {
        switch (getUnit()) {
            case DEGREES_CELSIUS:
            case DEGREES_FAHRENHEIT:
            case METERS:
            case KILOMETERS:
            case MILES:
            case FEET:
            case MILES_PER_HOUR:
            case KILOMETERS_PER_HOUR:
            case REVOLUTIONS_PER_MINUTE:
            case PERCENT:
            case SECONDS:
            case MINUTES:
            case HOURS:
            case ZERO_TO_N:
            case ZERO_TO_ONE:
            case MILLI_VOLT:
            case MEGA_PASCAL:
            case HECTO_PASCAL:
            case KILO_PASCAL:
                return 0;
            case BAR:
            case POUND_FORCE_PER_SQUARE_INCH:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Two sensor values are equal when their descriptors' args are equal, regardless of unique key
     * or name; EcuDescription relies on this to drop duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SensorValue)) {
            return false;
        } else {
            boolean isEqual = false;
            SensorValue sensorValue = (SensorValue) o;
            if (!sensorValue.getDescriptor().getArg().equals(this.getDescriptor().getArg())) {
                return isEqual;
            }
            isEqual = true;
            return isEqual;
        }
    }

    public String getSensorName() {
        return descriptor.getName();
    }

    public double getStoredMax(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences has no double type, so the extreme is stored as the long bit pattern
        // of the double under "<unit text><uniqueKey>max". Changing the unit preference changes
        // the unit text, so a separate record is read.
        long longBits = preferences.getLong(String.format("%s%smax", this.getUnitText(context), this.getDescriptor().getUniqueKey()), Double.doubleToLongBits(-Double.MAX_VALUE));
        return Double.longBitsToDouble(longBits);
    }

    public double getStoredMin(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long longBits = preferences.getLong(String.format("%s%smin", this.getUnitText(context), this.getDescriptor().getUniqueKey()), Double.doubleToLongBits(Double.MAX_VALUE));
        return Double.longBitsToDouble(longBits);
    }

    /**
     * Hashes the arg alone, consistent with equals.
     */
    @Override
    public int hashCode() {
        DataDefinition sensorDescriptor = getDescriptor();
        return sensorDescriptor.getArg().hashCode();
    }

    /**
     * Lowercases the descriptor's unit string and matches it against fixed spellings, so "Grad C",
     * "degC" and "°C" all give DEGREES_CELSIUS; anything unmatched gives UNKNOWN.
     */
    public DataDefinition.Unit parseUnit() {
        DataDefinition sensorDescriptor = getDescriptor();
        String unit = sensorDescriptor.getUnit().toLowerCase();

        if (unit.equals("grad c") || unit.equals("degc") || unit.equals("deg c") || unit.equals("°c")) {
            return DataDefinition.Unit.DEGREES_CELSIUS;
        } else if (unit.equals("m")) {
            return DataDefinition.Unit.METERS;
        } else if (unit.equals("km")) {
            return DataDefinition.Unit.KILOMETERS;
        } else if (unit.equals("hpa")) {
            return DataDefinition.Unit.HECTO_PASCAL;
        } else if (unit.equals("km/h")) {
            return DataDefinition.Unit.KILOMETERS_PER_HOUR;
        } else if (unit.equals("nm")) {
            return DataDefinition.Unit.NEWTON_METERS;
        } else if (unit.equals("l")) {
            return DataDefinition.Unit.LITRES;
        } else if (unit.equals("kpa")) {
            return DataDefinition.Unit.KILO_PASCAL;
        } else if (unit.equals("mpa")) {
            return DataDefinition.Unit.MEGA_PASCAL;
        } else if (unit.equals("1/min") || unit.equals("rpm") || unit.equals("upmin")) {
            return DataDefinition.Unit.REVOLUTIONS_PER_MINUTE;
        } else if (unit.equals("%")) {
            return DataDefinition.Unit.PERCENT;
        } else if (unit.equals("s")) {
            return DataDefinition.Unit.SECONDS;
        } else if (unit.equals("h")) {
            return DataDefinition.Unit.HOURS;
        } else if (unit.equals("0/1")) {
            return DataDefinition.Unit.ZERO_TO_ONE;
        } else if (unit.equals("0-n")) {
            return DataDefinition.Unit.ZERO_TO_N;
        } else if (unit.equals("v") || unit.equals("volt")) {
            return DataDefinition.Unit.VOLT;
        } else if (unit.equals("mv")) {
            return DataDefinition.Unit.MILLI_VOLT;
        } else if (unit.equals("hex")) {
            return DataDefinition.Unit.HEX;
        }
        return DataDefinition.Unit.UNKNOWN;
    }

    public boolean isChartEnabled() {
        return this.chartEnabled;
    }

    public DataDefinition getDescriptor() {
        return this.descriptor;
    }

    /**
     * Persists the chart flag under "<uniqueKey>chart", the key isChartEnabledStored reads; it
     * does not change the in-memory flag.
     */
    public void saveChartEnabled(Context context, Boolean isChartEnabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(String.format("%schart", getDescriptor().getUniqueKey()), isChartEnabled);
        edit.apply();
    }

    /**
     * Writes asynchronously via apply, under the same unit-text-prefixed key that getStoredMax
     * reads.
     */
    public void saveMax(Context context, double max) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(String.format("%s%smax", getUnitText(context), getDescriptor().getUniqueKey()), Double.doubleToRawLongBits(max));
        edit.apply();
    }

    /**
     * Mirror of saveMax for the minimum, using the "min" suffix.
     */
    public void saveMin(Context context, double min) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(String.format("%s%smin", getUnitText(context), getDescriptor().getUniqueKey()), Double.doubleToRawLongBits(min));
        edit.apply();
    }

    public void setChartEnabled(boolean chartEnabled) {
        this.chartEnabled = chartEnabled;
    }
}
