/*
 * Abstract base that holds the adapter connection through which subclasses send their requests.
 */
package app.diagnostics;

import adapter.Adapter;

public abstract class BaseSession {
    protected Adapter connection;

    public BaseSession(Adapter connection) {
        this.connection = connection;
    }
}
