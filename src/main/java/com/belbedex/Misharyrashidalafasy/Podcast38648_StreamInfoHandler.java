/*
 * Callback for one item's track-info download: a received result goes to
 * Podcast38648.showTrackInfo with the stored item, and some status codes record the uri in
 * lastBadHtml.
 */
package com.belbedex.Misharyrashidalafasy;

final class Podcast38648_StreamInfoHandler implements TrackInfoHandler {

    final Podcast38648 podcast;
    final AudioItem item;

    Podcast38648_StreamInfoHandler(Podcast38648 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(String uri, DownloadResult result) {
        Podcast38648.showTrackInfo(this.podcast, this.item, result);
    }

    @Override
    public final void onDownloadStatus(String uri, int code) {
        // Only codes -3 and -1 keep the uri in lastBadHtml. Other codes leave it
        // unchanged.
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = uri;
        }
    }
}
