package com.belbedex.Misharyrashidalafasy;

final class Podcast38648$16 implements TrackInfoListener {

    final Podcast38648 podcast;
    final AudioItem item;

    Podcast38648$16(Podcast38648 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        Podcast38648.clearTrackInfo(this.podcast);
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
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast38648.prepareTrackInfo(this.podcast);
        // The fields are filled and prepared before updateTrackInfo and showDialog read them.
        this.podcast.showingTrackInfo = true;
        Podcast38648.updateTrackInfo(this.podcast);
        this.podcast.showDialog(2);
    }
}
