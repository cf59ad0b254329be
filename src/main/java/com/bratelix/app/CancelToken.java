package com.bratelix.app;

/**
 * Lets one thread ask a long operation on another thread to stop between its steps.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
