/*
 * A ValueSource whose value is always the text passed to its constructor, whatever the context;
 * its label is null.
 */
package ecu;

import android.content.Context;

public class ConstantValueSource extends ValueSource {

    private String text;

    public ConstantValueSource(String text) {
        super();

        this.text = text;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue(Context context) {
        return text;
    }
}
