/*
 * Callback that receives a cache item's key and its new status.
 */
package com.bratelix.app;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
