/*
 * Handles SET_DOWNLOADED requests on the worker thread once a download has finished. It finds the
 * map for AUDIO_CACHE_FILENAME in AudioCacheService, else reads it from disk, else starts an empty
 * one. It then records the path, marks the key downloaded with status DOWNLOADED, saves the map,
 * and broadcasts the outcome with every request extra copied back.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME and
 * saves it; answers SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is dropped without a broadcast.
        if (!"com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.KEY");
        String path = request.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A first download, before any cache file exists, starts from an empty map
                    // instead of failing.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the first of these three setters can insert the key and evict an entry. The
            // status is set last, so the listener hears DOWNLOADED after the path and flag are
            // already in place.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            // A map read from disk here is saved but not registered with AudioCacheService.
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, including KEY and PATH, come back so the receiver can tell which
        // download the result belongs to.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
