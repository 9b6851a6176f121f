/*
 * Holds the mutable state of one cached audio file, keyed by its remote URI, and names the
 * statuses it can pass through. The copy constructor takes every field, so a caller can hand out a
 * snapshot whose later changes leave the original alone. The status enum turns a state into the
 * localized label that list rows show.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;

/**
 * One entry of the audio cache. fileName is the key (the episode's remote URI), filePath the local
 * file ("" when none).
 */
final class CacheItem {
    String fileName;
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;
    String filePath = "";

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies each field: the two strings are shared references, while the status and the numbers
     * are copied by value.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        status = other.status;
        downloaded = other.downloaded;
        progress = other.progress;
        filePath = other.filePath;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }

    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /**
         * Label for the status line; "" for NONE, STOPPED and READY.
         */
        String getDescription(Context context) {
            switch (this) {
                case QUEUED: return context.getString(R.string.status_queued);
                case DOWNLOADING: return context.getString(R.string.status_downloading);
                case DOWNLOADED: return context.getString(R.string.status_downloaded);
                case STREAMING: return context.getString(R.string.status_streaming);
                case PLAYING: return context.getString(R.string.status_playing);
                case PAUSED: return context.getString(R.string.status_paused);
                case CANCELLED: return context.getString(R.string.status_cancelled);
                case ERROR: return context.getString(R.string.status_error);
                default: return "";
            }
        }
    }
}
