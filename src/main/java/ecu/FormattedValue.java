/*
 * Holds one reading ready for display, as SensorValue.formatValue fills it in: the converted
 * number, its formatted text, its unit label, and the lowest and highest values recorded so far.
 */
package ecu;

public class FormattedValue {

    double value;
    double max;
    String text;
    double min;
    String unitText;

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public String getText() {
        return text;
    }

    public String getUnitText() {
        return unitText;
    }

    public double getValue() {
        return value;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUnitText(String unitText) {
        this.unitText = unitText;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
