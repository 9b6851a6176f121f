/*
 * Carries the listener counts, stream status, bitrate and song title read from a stream host's
 * status line as one immutable value. The shared empty instance holds zero in every number and a
 * blank title.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * The fields of a stream host's status line (7.html). empty() is one shared instance that the
 * callers compare by identity.
 */
final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: 1 when a source is connected. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String description;

    DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Maps a null title to a blank one, so getDescription never returns null.
        this.description = (description != null) ? description : "";
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    /** The current song title; never null. */
    String getDescription() {
        return description;
    }
}
