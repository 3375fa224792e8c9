/*
 * Declares the callback that reports a cache entry's new status by its key.
 */
package com.cynelor.laguamysearch;

public interface CacheServiceApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
