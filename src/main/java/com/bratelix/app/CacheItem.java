package com.bratelix.app;

/**
 * One entry of an AudioCacheMap: where the audio file is, its size, its status and whether it is
 * cached (the flag).
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean flag;

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.size = size;
        item.status = status;
        item.flag = flag;
        return item;
    }

    /**
     * Stands for an item that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
