/*
 * Declares the read-only view of the audio cache that screens use, plus the callback through which
 * status changes reach them.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * Read access to the audio cache that AudioCacheService offers to the screens and their list
 * adapters.
 */
interface AudioCacheApi {
    int getProgress(String key);

    CacheItem.CacheStatus getState(String key);

    /**
     * Called by AudioCacheMap after every setState or setProgressAndState, on the calling thread and
     * outside the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
