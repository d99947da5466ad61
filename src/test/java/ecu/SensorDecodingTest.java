package ecu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.models.BMWSensorValueDeserializer;

// Decoding a sensor value's bytes by its definition and formatting it in the units the settings ask for
@RunWith(RobolectricTestRunner.class)
public class SensorDecodingTest {
    private final Context context = App.getInstance();

    // A sensor value as a description file defines it
    private static SensorValue sensor(String unit, String dataType, double mul, double div, double add, String extra) {
        String json = String.format(java.util.Locale.ROOT, "{\"id\":\"0x4000\",\"unit\":\"%s\",\"name\":{\"en\":\"%s\"},"
                + "\"arg\":\"STAT_%s\",\"mul\":%s,\"add\":%s,\"div\":%s,\"dataType\":\"%s\"%s}",
                unit, unit, unit, mul, add, div, dataType, extra);
        return new SensorValue(new GsonBuilder().registerTypeAdapter(DataDefinition.class, new BMWSensorValueDeserializer())
                .create().fromJson(json, DataDefinition.class));
    }

    private String shown(SensorValue sensor, String hex) throws Exception {
        FormattedValue value = sensor.formatValue(context, new DecodedValue(sensor, AdapterUtils.hexToBytes(hex)));
        return (value.getText() + " " + value.getUnitText()).trim();
    }

    @Test
    public void valuesAreDecodedByTypeAndFormattedInTheChosenUnits() throws Exception {
        assertEquals("-10 °C", shown(sensor("grad C", "signed char", 1, 1, 0, ""), "F6"));
        assertEquals("99 °C", shown(sensor("grad C", "unsigned char", 1, 2, -28.5, ""), "FF"));
        assertEquals("-2.50 V", shown(sensor("V", "signed integer", 1, 1000, 0, ""), "F63C"));
        assertEquals("1.013 bar", shown(sensor("hPa", "unsigned integer", 1, 1, 0, ""), "03F5"));
        assertEquals("123,457 km", shown(sensor("m", "unsigned long", 1, 1, 0, ""), "075BCD15"));
        assertEquals("01:02:05", shown(sensor("s", "unsigned long", 1, 1, 0, ""), "00000E8D"));
        assertEquals("50:00:00", shown(sensor("h", "unsigned integer", 1, 1, 0, ""), "0032"));
        assertEquals("0xBEEF hex", shown(sensor("hex", "unsigned integer", 1, 1, 0, ""), "BEEF"));
        assertEquals("0.00 mA", shown(sensor("mA", "signed char", 1, 1000, 0, ""), "FF"));
        assertThrows(Exception.class, () -> new DecodedValue(sensor("-", "unsigned integer", 1, 1, 0, ""), new byte[1]));

        // relative values count from the lowest value seen
        SensorValue relative = sensor("%", "unsigned char", 1, 1, 0, ",\"isRelative\":1");
        DecodedValue.resetRunningMin();
        assertEquals("0 %", shown(relative, "28"));
        assertEquals("12 %", shown(relative, "34"));
        // a second relative sensor counts from its own lowest value
        assertEquals("0 %", shown(sensor("%", "unsigned char", 1, 1, 0, ",\"isRelative\":1,\"byte\":1"), "10"));
        assertEquals("24 %", shown(relative, "40"));

        // the highest and lowest values shown are kept per unit
        SensorValue speed = sensor("km/h", "unsigned char", 1, 1, 0, "");
        shown(speed, "50");
        FormattedValue last = speed.formatValue(context, new DecodedValue(speed, AdapterUtils.hexToBytes("20")));
        assertEquals(32, last.getMin(), 0);
        assertEquals(80, last.getMax(), 0);
        SensorValue cold = sensor("grad C", "signed char", 1, 1, 0, ",\"byte\":2");
        shown(cold, "F6");
        assertEquals(-10, cold.formatValue(context, new DecodedValue(cold, AdapterUtils.hexToBytes("EC"))).getMax(), 0);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unit", "imperial").commit();
        assertEquals("14 °F", shown(sensor("grad C", "signed char", 1, 1, 0, ""), "F6"));
        assertEquals("14.692 psi", shown(sensor("hPa", "unsigned integer", 1, 1, 0, ""), "03F5"));
        assertEquals("62 mph", shown(sensor("km/h", "unsigned char", 1, 1, 0, ""), "64"));
        assertEquals("76,712 mi", shown(sensor("m", "unsigned long", 1, 1, 0, ""), "075BCD15"));
    }
}
