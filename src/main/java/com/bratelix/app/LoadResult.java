package com.bratelix.app;

/**
 * What one download came to: the local file's path, or null when there is none.
 */
public class LoadResult {
    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }

    public boolean isLoaded() {
        return path != null && path.length() > 0;
    }
}
