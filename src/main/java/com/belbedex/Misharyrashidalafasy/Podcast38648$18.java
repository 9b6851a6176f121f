package com.belbedex.Misharyrashidalafasy;

import android.widget.Toast;

final class Podcast38648$18 implements Runnable {
    final Podcast38648 podcast;

    Podcast38648$18(Podcast38648 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Toast.LENGTH_LONG equals 1. Dialog 3 is closed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
