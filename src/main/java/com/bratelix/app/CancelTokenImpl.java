/*
 * A flag that one thread sets and another polls; volatile makes the set visible.
 */
package com.bratelix.app;

public class CancelTokenImpl implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
