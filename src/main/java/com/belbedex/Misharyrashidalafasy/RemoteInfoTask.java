/*
 * Stores the uri so the inherited onPostExecute reports it to the handler. It returns at once,
 * without any network access.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * Track info of a remote file: there is no stream status, so the result is always empty.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        uri = params[0];
        return DownloadResult.empty();
    }
}
