/*
 * Runs playlist load, expand and save jobs as an IntentService: each action intent is handled in
 * turn on the worker thread in onHandleIntent, and results go out as local broadcasts carrying a
 * filename, playlist id or status name. Load reads a stored playlist through
 * Playlist.PlaylistStore and accepts it only if its last-modified age is within the requested
 * limit. Expand rebuilds the static current playlist with tracks from four string-array resources
 * through Playlist.PlaylistExpander, and save writes the current playlist to a file. Every step
 * goes through setStatus into both a volatile field and private shared preferences, so the static
 * status queries work from other components without a reference to the service. A cancel intent is
 * acted on in onStartCommand, and the worker checks the resulting flags after loading and around
 * expansion.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584579_PlaylistManager extends IntentService {

    /**
     * Action names are built from getPackagePrefix(), so senders of these intents and receivers of
     * the broadcasts must use that same prefix; the extra names and preference keys are spelled
     * out in full instead.
     */
    private static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.STATUS";
    /**
     * Private preferences file that holds only the last status, under PREF_STATUS, for readStatus
     * to pick up.
     */
    private static final String PREFERENCES_NAME =
            "com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager";
    private static final String PREF_STATUS =
            "STATUS";
    /**
     * Results go through LocalBroadcastManager, so these broadcasts reach only receivers
     * registered inside this app's process.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance: a loaded or expanded playlist stays
     * available to later expand and save intents and to callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written by setStatus; onDestroy reads it to spare a running save, and
     * error broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, and kept in a field so onStartCommand and onDestroy can
     * cancel the job in progress.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    public Audio584579_PlaylistManager() {
        super("Audio584579_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component with a context
     * even while the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the preference is absent; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however
     * old it is; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,null,context,
            Audio584579_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the store finished without cancel or failure and the age check
     * passes, setting FRESH and telling AudioService before the caller broadcasts. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a
     * cancelled or failed store.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the load, so the time spent reading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: a one-day limit (86,400,000) and a file modified two hours earlier
                    // gives age 7,200,000, accepted; a last-modified time later than now gives a
                    // negative age, which is STALE unless the limit is 0 or less.
                    long age = now - store.lastModifiedTimeMillisecs;
                    if (maxAgeMillis <= 0 ||
                        (age >= 0 && age <= maxAgeMillis)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content
            .LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier job. The cancel intent is still passed on to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            // Otherwise cancel the store if it can still be cancelled
            if (store != null &&
                (store.isLoading() || store.isSaving()))
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // Unlike the store above, a pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS , DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails with ERROR_LOADING before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel wins over a result: even a playlist read before the cancel arrived
                    // is reported as CANCELLED_LOADING and currentPlaylist is not updated, though
                    // loadPlaylist has already passed it to AudioService.
                    if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancel: the status name (STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a store failure) tells receivers why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when missing; callers must pass all four array
                    // resources, which are read together below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving is then attempted and ends in
                    // ERROR_SAVING inside savePlaylist; an empty name skips saving.
                    boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent ran stops it here, before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Metadata is copied from the current playlist, so the expanded
                                // playlist keeps it while its tracks come from the resource
                                // arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;
                                expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }

                        }
                    }
                    // A cancel during the build outranks the built result, which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later save
                            // intent writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast and moves the status to SAVING,
                        // then SAVED or ERROR_SAVING, so the persisted status ends at the save
                        // result.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means nothing to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, which stays null until a load, an
                // expansion or setCurrentPlaylist has set it.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by the save action and save-after-expand. On success it broadcasts PLAYLIST_SAVED and
     * returns early; bad input or an IOException falls through to the error broadcast with status
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
            "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can mark it cancelled, while onDestroy leaves it
            // alone as long as the status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }

    /**
     * Every state change goes through here so the field and the persisted copy read by the static
     * queries stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included so receivers can tell a cancel from a failure; filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static and free of instance state, so the static action constants can be initialised from it
     * while the class loads.
     */
    public static String getPackagePrefix() {
        return "com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.";
    }
}
