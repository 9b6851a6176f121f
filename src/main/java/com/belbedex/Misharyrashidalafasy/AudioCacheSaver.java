/*
 * Runs each save on the IntentService worker thread. It looks up the live map by file name in
 * AudioCacheService, writes it with AudioCacheMap.save, and broadcasts a SAVED or ERROR action
 * that echoes the file name. onStartCommand promotes the service to the foreground on the
 * audio_cache channel before each request is queued.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file and answers SAVED or ERROR with
 * the same FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses notification id 1; AudioCacheUpdater uses 2, so the two services keep separate
        // notifications.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (map != null) {
                map.save(this, filename);
            } else {
                // When no map is registered under that name, nothing is written and the result is
                // ERROR.
                result = "ERROR";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
