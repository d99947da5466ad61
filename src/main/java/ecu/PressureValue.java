/*
 * A ValueSource for a pressure setting. getValue gives the localized text of the label resource,
 * and getLabel gives the number, so 1013 millibars reads "1013 mbar".
 */
package ecu;

import android.content.Context;

public class PressureValue extends ValueSource {
    private int labelResId;
    private int millibars;

    public PressureValue(int labelResId, int millibars) {
        this.labelResId = labelResId;
        this.millibars = millibars;
    }

    @Override
    public String getValue(Context context) {
        return context.getString(getLabelResId());
    }

    @Override
    public String getLabel() {
        return String.format("%d mbar", getMillibars());
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getMillibars() {
        return millibars;
    }
}
