package com.belbedex.Misharyrashidalafasy;

final class Podcast38648$15 implements TrackInfoHandler {

    final Podcast38648 podcast;
    final AudioItem item;

    Podcast38648$15(Podcast38648 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(String uri, DownloadResult result) {
        Podcast38648.showTrackInfo(this.podcast, this.item, result);
    }

    @Override
    public final void onDownloadStatus(String response, int code) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Other codes leave it
        // unchanged.
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = response;
        }
    }
}
