/*
 * Runnable that abandons a track-info lookup and still opens the track-info dialog: it removes the
 * progress dialog, calls clearTrackInfoLookup and refreshTrackInfoDialog, fills the fields, resets
 * the scroll, then sets showingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * Shows the dialog without fetched info: title and description come from the item, and the other
 * fields are blank.
 */
final class Podcast38648_FallbackTrackInfo implements Runnable {

    final Podcast38648 podcast;
    final AudioItem item;

    Podcast38648_FallbackTrackInfo(Podcast38648 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(this.podcast.DIALOG_GETTING_TRACK_INFO);
        Podcast38648.clearTrackInfoLookup(this.podcast);
        // Here the update runs before the fields are filled, unlike the listener path.
        Podcast38648.refreshTrackInfoDialog(this.podcast);
        // Artist, album, year and shoutcast are set to empty strings, not null.
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast38648.resetTrackInfoScroll(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(this.podcast.DIALOG_TRACK_INFO);
    }
}
