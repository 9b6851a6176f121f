/*
 * Two constants only, and their name() strings are what gets persisted, so renaming one breaks
 * stored values.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * How remote episodes are played: streamed from the network, or downloaded to the cache first.
 * The names are the values stored under "DEFAULT_PLAY_MODE".
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
