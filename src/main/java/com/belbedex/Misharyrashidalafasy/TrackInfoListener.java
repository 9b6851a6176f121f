/*
 * A one-method callback through which a filled TrackInfo is handed to its receiver.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * Receives the media tags of a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
