/*
 * Runs an Android service that holds the audio cache map for the currently selected cache file,
 * starts downloads, saves and loads through separate helper services, and relays their results as
 * local broadcasts. Commands arrive either as start intents in onStartCommand or as direct calls
 * through the bound interface, and the helpers answer over LocalBroadcastManager to four inner
 * receivers that onCreate registers and onDestroy unregisters. The receivers update the map; each
 * state change it reports goes through statusBroadcaster, which stamps lastChangeTime and
 * rebroadcasts it, so a later save can tell the map is dirty. pendingDownloads and
 * activeDownloadCount track downloads in flight, and when the count reaches zero the service saves
 * unsaved changes and leaves the foreground. Maps live in a static registry keyed by file name,
 * and startSaver registers a map there before handing only its name to the saver.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by forwarding to the current map; when cache is null, as after
 * onDestroy, the getters return neutral values (-1, NONE, an empty string, an empty item) and the
 * setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that the map in cache belongs to; empty until selectFile or a load
     * picks one. Downloads are tagged with it, and receivers compare the tag against it to compute
     * sameFile.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end: each saver outcome calls loadFile for it, and
     * loadFile and the loader receiver clear it once it is loaded.
     */
    private String pendingFilename = "";

    /**
     * Prefix for the SharedPreferences flags that stop loadAndMerge from requesting a file again.
     */
    private static final String FILE_NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Shared by every instance and by the static helpers; putCache creates it lazily, so it stays
     * null until the first registration, and getCache returns null in that case.
     */
    private static Map<String,AudioCacheMap> cacheByName;

    /**
     * Turns the map's removal reports into a DELETED broadcast or a keyed ERROR broadcast; each
     * map the service creates or adopts gets this listener, so reports from any of them reach this
     * service.
     */
    private AudioCacheMap.FileRemovalListener removalListener =
            new AudioCacheMap.FileRemovalListener() {
                @Override
                public void onFileRemoved(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        // The error text is the string resource formatted with the path that could
                        // not be removed.
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built at field initialization, before onCreate runs; onCreate only replaces it when it is
     * null or the shared DEFAULT_INSTANCE.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removalListener);

    /**
     * Each reported change moves lastChangeTime, which is what hasUnsavedChanges compares, so
     * every state change marks the map as needing a save.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalStatusListener != null) {
                // Called after the local broadcast, and only when a listener is set.
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheApi.StatusListener externalStatusListener;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates keep replacing the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A non-null receiver means it is registered; the register methods skip when it is already
     * set, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Wall-clock milliseconds. Example: a change at 1000, a save started at 2000, another change
     * at 2500 and the save completing give lastSaveTime 2000, so 2500 > 2000 and the map is still
     * dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Name of the save or load in flight, empty when none; receivers drop outcomes for other
     * names, and startSaver and loadFile refuse to start a second one under the same name.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Keys of downloads this service started or saw as DOWNLOADING; set back to null when emptied,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per startForegroundNotification call and lowered when a pending download ends;
     * the receivers clamp it at zero before saving and calling stopForeground.
     */
    private int activeDownloadCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, giving the client direct access to
        // the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Order matters: broadcastManager must be set before the register methods run, since each of
     * them registers with it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id "audio_cache" must match the one
        // getNotificationBuilder uses, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance, silent channel: hidden on the lock screen, with no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.DEFAULT_INSTANCE) {
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
        }
        // The status listener is attached here rather than at construction, so it is set on
        // whichever map survived the check above.
        cache.statusListener = statusBroadcaster;

        registerDownloaderReceiver();
        registerSaverReceiver();
        registerLoaderReceiver();
        registerUpdaterReceiver();
    }

    /**
     * Static, so the field initializer, onCreate and selectCache all build maps with the same
     * argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void registerDownloaderReceiver() {
        if (downloaderReceiver == null) {
            // Listens for the five outcome actions of FileDownloader; adding CATEGORY_DEFAULT lets
            // broadcasts carrying that category match, as an IntentFilter accepts an intent only
            // if the filter contains all of the intent's categories.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
    }

    private void registerSaverReceiver() {
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration starts with no save in flight, so no stale name can block
                // startSaver.
                savingFilename = "";
            }
        }
    }
    private void registerLoaderReceiver() {
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is considered in flight, so loadFile is not blocked by a stale
                // name.
                loadingFilename = "";
            }
        }
    }

    private void registerUpdaterReceiver() {
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast can change the map during
        // teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here also means the saveCurrentIfDirty call below is not
            // refused because a save under the same name is already running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set: startSaver needs a non-null map and registers it by
        // name, so the saver can still reach the map after this service is gone.
        saveCurrentIfDirty();
        if (cache != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling back into the destroyed service.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Follows one download through DOWNLOADING, PROGRESS and one of DOWNLOADED, CANCELLED or
     * ERROR. Each branch acts only on a non-empty FROM_URI key, and only when the download was
     * tagged with currentFilename (sameFile) or the current map already reports the key as
     * downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.AUDIO_CACHE_FILENAME");

            // False when the broadcast carries no cache-file tag, so such downloads are handled
            // only for keys the map already has as downloaded.
            boolean sameFile = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);

            if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Tracking here makes the later end of the download count against
                    // activeDownloadCount, even if this service did not start it.
                    trackPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH");
                    // The downloaded flag is set before the DOWNLOADED state, so a listener
                    // reacting to the state change already sees the flag.
                    cache.setFlag(key, true);
                    cache.setState(key, CacheItem.CacheStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent only means autoplay is skipped; the exception
                        // is swallowed so the bookkeeping below still runs.
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Computed before the key is removed, because isPendingDownload reads the same
                    // set.
                    boolean hasPendingDownload = sameFile || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Example: two downloads started give a count of 2; the first DOWNLOADED
                    // lowers it to 1 and does nothing more, the second lowers it to 0, saves
                    // unsaved changes and stopForeground(true) removes the notification.
                    if (hasPendingDownload) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    }
                }

                if (!sameFile) {
                    // The download belongs to another cache file; let the updater record it there.
                    String path = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH");
                    // All three values are needed to record the download into the other cache
                    // file; if any is missing the record is dropped.
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0
                            && key != null && key.length() > 0
                            && path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent(
                                "com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the original broadcast, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, onto the updater request; the three explicit extras
                            // are then added on top of them.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.KEY", key);
                        updaterIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PATH", path);

                        // ContextCompat starts it as a foreground service from Android O on and
                        // falls back to startService on earlier versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            // Progress only updates the notification; the map's state is left unchanged.
            if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isDownloaded(key))) {
                    long bytesDownloaded =
                            intent.getLongExtra("com.belbedex.Misharyrashidalafasy.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.belbedex.Misharyrashidalafasy.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // Takes the last path segment for the notification text: "/a/b/c.mp3"
                        // gives "c.mp3", a backslash path is split the same way, a path with no
                        // separator is shown whole, and a missing path shows an empty text.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = toPath.substring(index + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isDownloaded(key))) {
                    // Same bookkeeping as a completed download, but no broadcast other than the
                    // status change is sent.
                    cache.setState(key, CacheItem.CacheStatus.CANCELLED);
                    boolean hasPendingDownload = sameFile || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasPendingDownload) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isDownloaded(key))) {
                    cache.setState(key, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic error broadcast with an
                    // empty FILE extra.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(errorMessage);
                    }
                    boolean hasPendingDownload = sameFile || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasPendingDownload) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the saver's outcomes; each branch ignores names other than the save in flight,
     * clears savingFilename and then starts any load deferred into pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a completed save moves lastSaveTime, to the time it started: a change
                    // made while it ran stays unsaved. After a cancel or error the map stays
                    // dirty, so the next saveCurrentIfDirty tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load deferred into pendingFilename starts only here, after the save has
                    // ended, whatever its outcome.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the loader's outcomes. A MERGE_AND_DELETE load folds another cache file into the
     * current one; a plain load finishes selecting the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // Only for another file: a merge load of the current file is ignored and
                        // sends no broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up by name in the registry; with no map
                            // registered nothing is merged, deleted or broadcast.
                            AudioCacheMap foundCache = getCache(filename);
                            if (foundCache != null) {
                                if (foundCache != null) {
                                    foundCache.removalListener = removalListener;
                                    foundCache.statusListener = statusBroadcaster;
                                    if (foundCache != cache && cache != null) {
                                        // Entries of the in-memory map are merged into the loaded
                                        // one, which then becomes the current map and is
                                        // registered under currentFilename.
                                        foundCache.mergeFrom(cache);
                                    }
                                    cache = foundCache;
                                    putCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name under the app's private
                                // files directory, where the merged file is removed.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // The outcome of deleting the merged file is ignored.
                                        }
                                    }).execute(path);
                                }
                                // Marked even if the file is already gone, so loadAndMerge never
                                // requests this name again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheByName != null) {
                                    // Dropping the registry entry keeps the merged map from being
                                    // found under the old name.
                                    cacheByName.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Moving lastChangeTime marks the merged map dirty, so the next
                            // saveCurrentIfDirty writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the loaded map and merges the in-memory one into it. If no map is
                        // registered under the name, selectCache makes an empty one and calls
                        // loadFile, which does nothing here because loadingFilename still holds
                        // this name until after the broadcast.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // A cancel is reported only for the load in flight.
            if ("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                // For a merge load the name is flagged so it is not requested again, and no error
                // is broadcast.
                if (intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are not reported; other errors only when they concern the
                // load in flight.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's outcomes for downloads recorded into another cache file; the current
     * map is not touched here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.PATH");
                    if (intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out either way; only a tracked key also lowers
                    // the download count and may end the foreground state.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancel and error send no broadcast; a tracked key only gets its bookkeeping.
            if ("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentIfDirty();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentIfDirty();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Created lazily because the channel must exist first on Android O and later; ongoing keeps
     * the user from swiping it away, and setOnlyAlertOnce stops each progress update from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Dispatches on the action of the start intent. For SAVE_CACHE and LOAD_CACHE a missing or
     * empty FILENAME falls back to currentFilename; if both are empty, saveFile and loadFile
     * ignore the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.belbedex.Misharyrashidalafasy.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.belbedex.Misharyrashidalafasy.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.belbedex.Misharyrashidalafasy.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.belbedex.Misharyrashidalafasy.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT extra arrives as null, and startDownload then sends none
            // to the downloader.
            startDownload(
                    intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Every outgoing broadcast is local to the app and carries CATEGORY_DEFAULT, so filters built
     * like the ones above match it.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when the requested file is already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name and the key as the FILE extra.
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.STATUS", status.name());
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unkeyed error without a message; FILE is set to an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // The message is sent in the FILE extra and, for the receivers, in ERROR_MESSAGE.
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILE", errorMessage);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keyed error. The key goes in FILE and FROM_URI and the text in ERROR_MESSAGE; the
     * one-argument form has no key.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILE", key);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses empty names and a second load of the name in flight. loadingFilename is set before
     * the loader starts, so its outcome broadcasts can be matched.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered before the saver starts because the intent carries only the file name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time, not the completion time, becomes lastSaveTime when SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call counts one download; all of them share the notification id used for progress
     * updates.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An ArraySet keeps one entry per key, so the repeated tracking by startDownload and by the
     * DOWNLOADING broadcast does not duplicate it.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * With a live service the check runs directly; otherwise a SAVE_CACHE request with
     * ONLY_IF_CHANGED is sent. On a service whose two times are both still 0, hasUnsavedChanges is
     * false and nothing is saved.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentIfDirty();
        } else {
            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    // Changes made after the last completed save are still unsaved.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename; while that is empty, startSaver does nothing.
     */
    private void saveCurrentIfDirty() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves without checking for changes; registering first lets a later selectCache back to this
     * name find the map in memory instead of loading it.
     */
    private void saveCurrent() {
        putCache(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * A registry hit adopts that map, reattaches this service's listeners and, when merge is set,
     * merges the current map into it; a miss creates an empty map, registers it and starts loading
     * the file. currentFilename changes only after the map is chosen.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap foundCache = getCache(filename);
        if (foundCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
            cache.statusListener = statusBroadcaster;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            foundCache.removalListener = removalListener;
            foundCache.statusListener = statusBroadcaster;
            if (merge && cache != null && foundCache != cache) {
                foundCache.mergeFrom(cache);
            }
            cache = foundCache;
        }
        currentFilename = filename;
    }

    /**
     * An empty or null name is ignored; a null map removes the entry, as ConcurrentHashMap accepts
     * no null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheByName == null) {
                cacheByName = new ConcurrentHashMap<>();
            }
            if (cacheByName != null) {
                if (cache != null) {
                    cacheByName.put(filename, cache);
                } else {
                    cacheByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry or an unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheByName != null) {
            return cacheByName.get(filename);
        }
        return null;
    }

    /**
     * Flags are kept in the private "AudioCacheService" preferences under the prefix plus the file
     * name; apply writes them to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(FILE_NOT_FOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An unknown or empty name counts as not flagged.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(FILE_NOT_FOUND_KEY_PREFIX + filename, false);
            }
        }
        return false;
    }

    @Override
    public final int getProgress(String key) {
        // -1 when there is no map.
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressAndState(String key, int progress, CacheItem.CacheStatus state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final void setState(String key, CacheItem.CacheStatus state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }


    /**
     * Empty when there is no map.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    @Override
    public final CacheItem.CacheStatus getState(String key) {
        // NONE when there is no map.
        return cache != null ? cache.getState(key) : CacheItem.CacheStatus.NONE;
    }

    /**
     * filename must be non-null. The same name does nothing; with no file selected yet, the
     * current map's entries are merged into the selected file's map; otherwise the current map is
     * saved under its old name and the new file is selected without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(filename, false);
        }
    }

    /**
     * Skips names flagged as not found and the current file. loadingFilename is not set, so the
     * loader's cancel and error handling does not match these merge loads.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)
                && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME", filename);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Never overwrites and sends no autoplay intent.
     */
    public final boolean downloadFile(final String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, its file already exists, or a download request
     * was sent; returns false with no map, an empty key or unavailable storage.
     */
    public final boolean startDownload(final String key, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            // If we're already downloading for this file, don't issue another request.
            return true;
        }


        if (cache != null && key != null && key.length() > 0) {
            // overwrite only skips this existence check.
            if (!overwrite && cache.hasCacheEntry(key)) {
                String path = cache.getFilePath(key);
                // If it actually exists, just mark it as available and return success.
                // Otherwise go ahead and attempt to download it.
                if (new File(path).exists()) {
                    cache.setState(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (StorageUtils.isAvailable()) {
                // The service enters the foreground and the download count rises before the
                // downloader is started.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("").build());
                // The directory is static on AudioCacheMap, so every map uses it; when the
                // external directory is unavailable the previous value is kept.
                File cacheDir = getExternalFilesDir("audio_cache");
                if (cacheDir != null) {
                    AudioCacheMap.cacheDirectory = cacheDir.getAbsolutePath();
                }
                cache.setState(key, CacheItem.CacheStatus.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                // The generated path is stored first, and TO_PATH is read back from the map.
                String path = cache.generateFilePath(key);
                cache.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", autoplay);
                // This tag is what the receivers compare with currentFilename; if another file is
                // selected before the download ends, DOWNLOADED is routed to the updater instead.
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for an audio download.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.belbedex.Misharyrashidalafasy.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(intent);
                trackPendingDownload(key);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true once an entry exists and storage is available, even though the deletion
     * finishes later; its outcome arrives as a DELETED or keyed ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!StorageUtils.isAvailable()) {
            return false;
        }

        if (!cache.hasCacheEntry(key)) {
            return false;
        }

        final String path = cache.getFilePath(key);
        // An empty path still returns true, with no change to the entry.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The callback may run after onDestroy has cleared cache, so it keeps this map.
                final AudioCacheMap map = cache;
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (result) {
                            map.setFlag(key, false);
                            map.setState(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                // With the file already gone the entry is reset directly and no broadcast is sent.
                cache.setFlag(key, false);
                cache.setState(key, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING keys get a cancel request; the result comes back as a CANCELLED
     * broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {

        if (cache == null || key == null || key.length() <= 0) {
            return;
        }

        CacheItem.CacheStatus state = cache.getState(key);
        if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", key);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public final CacheItem getItem(String key) {
        // An empty item stands in when there is no map.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        return cache != null && cache.isDownloaded(key);
    }

    public final boolean hasCacheEntry(String key) {
        return cache != null && cache.hasCacheEntry(key);
    }

    /**
     * Both path getters return an empty string when there is no map.
     */
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

}
