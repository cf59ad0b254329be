/*
 * Operations on the audio cache, each keyed by the audio's source URI: starting downloads,
 * deleting cached files, reading an entry's path, name and cached state, and setting its flag,
 * size and status.
 */
package com.bratelix.app;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {
    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    void setItemSize(String fromUri, int size);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheItemStatus status);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);
}
