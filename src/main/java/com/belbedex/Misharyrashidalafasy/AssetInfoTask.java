/*
 * Runs as the background step of the track-info flow for bundled assets. It closes every non-null
 * descriptor passed in, printing any close failure and going on with the rest, and always returns
 * an empty result.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled asset: there is no stream status, so the result is always empty. The
 * task owns the descriptors it is given and closes them.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... params) {
        for (AssetFileDescriptor descriptor : params) {
            try {
                if (descriptor != null)
                    descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return DownloadResult.empty();
    }
}
