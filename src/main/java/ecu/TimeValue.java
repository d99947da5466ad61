/*
 * A ValueSource for a duration. getValue returns the localized text of the label resource, and
 * getLabel returns the milliseconds, so 250 is shown as "250 ms".
 */
package ecu;

import android.content.Context;

public class TimeValue extends ValueSource {
    private int labelResId;
    private int milliseconds;

    public TimeValue(int labelResId, int milliseconds) {
        this.labelResId = labelResId;
        this.milliseconds = milliseconds;
    }

    @Override
    public String getValue(Context context) {
        return context.getString(getLabelResId());
    }

    @Override
    public String getLabel() {
        return String.format("%d ms", getMilliseconds());
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

}
