/*
 * A plain mutable holder. Each tag is null until set, and the year is kept as text, not a number.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * Media tags of a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
