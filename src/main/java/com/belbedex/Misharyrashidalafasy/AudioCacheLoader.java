/*
 * Serves one request at a time on the IntentService worker thread. It reads a saved cache map from
 * private storage, registers it with AudioCacheService under its file name, and reports the
 * outcome as a local broadcast whose action ends in the result word. MERGE_AND_DELETE is not acted
 * on here; it is only echoed back to the receiver.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME, registers the map under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
        boolean merge = request.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
