package com.belbedex.Misharyrashidalafasy;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
interface TrackInfoHandler {

    /**
     * Called once when the task finishes without being cancelled. uri is the String the task ran
     * with (null for AssetInfoTask); result is DownloadResult.empty() when there is no stream data.
     */
    void onTrackInfoReceived(String uri, DownloadResult result);

    /**
     * StreamInfoTask only, just before onTrackInfoReceived, when the status page was unusable:
     * -1 = not a status line, -2 = I/O error, -3 = HTTP status other than 200.
     */
    default void onDownloadStatus(String uri, int code) {
    }
}
