/*
 * Abstract pairing of a context-dependent display value with its label.
 */
package ecu;

import android.content.Context;

public abstract class ValueSource {

    public abstract String getValue(Context context);
    public abstract String getLabel();
}
