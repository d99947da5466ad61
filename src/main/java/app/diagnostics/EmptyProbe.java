/*
 * Fallback probe that fails at once, passing null as the exception.
 */
package app.diagnostics;

import adapter.Adapter;

public class EmptyProbe extends ProbeService {

    public EmptyProbe(Adapter adapter) {
        super(adapter);
    }

    @Override
    public void execute(ByteListener listener) {
        listener.onFailure(null);
    }
}
