/*
 * Base of the info tasks. A subclass computes a DownloadResult in doInBackground and sets uri
 * there. The main-thread onPostExecute then passes both to the handler, turning a null result into
 * DownloadResult.empty(), so handlers never see null. AsyncTask skips onPostExecute for a
 * cancelled task.
 */
package com.belbedex.Misharyrashidalafasy;

import android.os.AsyncTask;

/**
 * Looks up track information in the background and hands the result to its handler. A cancelled
 * task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {

    final TrackInfoHandler handler;
    /** The uri the task runs with; set in doInBackground by the String tasks. */
    volatile String uri;

    TrackInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        handler.onTrackInfoReceived(uri, result != null ? result : DownloadResult.empty());
    }
}
