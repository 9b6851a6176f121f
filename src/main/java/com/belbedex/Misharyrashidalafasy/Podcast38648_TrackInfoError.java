/*
 * Runs when a track-info lookup fails: removes the progress dialog, shows a long toast, and
 * changes no track-info fields.
 */
package com.belbedex.Misharyrashidalafasy;

import android.widget.Toast;

final class Podcast38648_TrackInfoError implements Runnable {
    final Podcast38648 podcast;

    Podcast38648_TrackInfoError(Podcast38648 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(this.podcast.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is closed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
