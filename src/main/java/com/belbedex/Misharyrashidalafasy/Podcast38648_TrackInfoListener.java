/*
 * Callback for one item's track-info lookup that turns the result into the track-info dialog: it
 * closes the progress dialog, calls clearTrackInfoLookup, fills the podcast's trackInfo fields,
 * resets the scroll and sets showingTrackInfo, then calls refreshTrackInfoDialog and showDialog.
 */
package com.belbedex.Misharyrashidalafasy;

final class Podcast38648_TrackInfoListener implements TrackInfoListener {

    final Podcast38648 podcast;
    final AudioItem item;

    Podcast38648_TrackInfoListener(Podcast38648 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track-info dialog is shown.
        this.podcast.removeDialog(this.podcast.DIALOG_GETTING_TRACK_INFO);
        Podcast38648.clearTrackInfoLookup(this.podcast);
        // The title always comes from the item, never from info, and so does the description
        // below.
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is blank on this path, whatever info holds.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast38648.resetTrackInfoScroll(this.podcast);
        // The fields are filled and prepared before refreshTrackInfoDialog and showDialog read them.
        this.podcast.showingTrackInfo = true;
        Podcast38648.refreshTrackInfoDialog(this.podcast);
        this.podcast.showDialog(this.podcast.DIALOG_TRACK_INFO);
    }
}
