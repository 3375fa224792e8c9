package com.cynelor.laguamysearch;

/**
 * One entry of an AudioCacheMap. pinned is the downloaded (retained) flag.
 */
public class CacheItem {

    public enum ItemStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean pinned;
    public ItemStatus status = ItemStatus.NONE;
    public String filePath = "";
    /**
     * The playback position kept for the item, in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
