/*
 * Runs playlist work on IntentService's single worker thread: loading a stored playlist, expanding
 * the current one with track arrays taken from resources, and saving it. Each result goes out as a
 * local broadcast. Each step is also recorded through setStatus, both in the status field and in
 * SharedPreferences, so other components can query progress through readStatus without a service
 * instance. The static currentPlaylist links the steps. A successful load or expand publishes into
 * it, and EXPAND and SAVE read from it, so they need a prior load or a setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, where it sets flags that the worker
 * checks between steps.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38648_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file name; PREF_STATUS is the key whose value is a PlaylistStatus constant
     * name.
     */
    static final String PREFS = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the ACTION_ and BROADCAST_ strings, so getActionPrefix
     * does not match them.
     */
    static final String EXTRA_FILENAME = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; the main thread may set its state to CANCELLED while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistStore store;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset, so once a CANCEL arrives every later intent this
     * instance handles reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with the callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /********************************
    * CONSTRUCTOR / LIFECYCLE
    ********************************/

    public Podcast38648_PlaylistManager() {
        super("Podcast38648_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only the state flag is written here; the worker notices it through store.isCancelled()
        // once store.load returns.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        // A pending expander is also cancelled, so an expand still being set up is not built after
        // destruction.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /********************************
    * INTENTSERVICE FUNCTIONS
    ********************************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service, which leads to onDestroy and
                // its own cancellation of the store and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, so it later reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handle the intent on a background worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Written first so that isLoadingOrExpanding reports true for as long as the load
            // runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long max_age_millisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // A cancelled expander left over from an earlier EXPAND also turns this load into
                // CANCELLED_LOADING.
                if (cancelled ||
                    (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // On a null result the broadcast carries the status loadPlaylist left: STALE,
                // NOT_FOUND or ERROR_LOADING. If store.hasFailed() returned early, it is still
                // LOADING.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else {
                // Reached when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works only on the playlist already published by a load or by
            // setCurrentPlaylist; when there is none, the error broadcast carries neither filename
            // nor id.
            Playlist input_playlist = currentPlaylist;
            if (input_playlist != null) {
                String playlist_id = input_playlist.id;
                // Each id must name a string-array resource. The default 0 never resolves, and
                // getStringArray throws for such an id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not: with the flag set,
                // savePlaylist still runs and reports ERROR_SAVING.
                final boolean shouldSaveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,input_playlist.id);
                    return;
                }
                else {
                    Resources res = null;
                    if (input_playlist != null) res = getResources();

                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel this
                        // particular build.
                        expander = new Playlist.PlaylistExpander(input_playlist.id,
                                input_playlist.title);
                        if (expander != null) {
                            String[] expanderTrackFiles = res.getStringArray(filesResId);
                            String[] expanderTrackTitles = res.getStringArray(titlesResId);
                            String[] expanderTrackDescriptions = res.getStringArray(descriptionsResId);
                            String[] expanderTrackTypes = res.getStringArray(trackTypesResId);
                            // Artwork settings come from the input playlist so the expanded
                            // playlist keeps the same images.
                            expander.imageArtFilename = input_playlist.imageArtFilename;
                            expander.imageSquareFilename = input_playlist.imageSquareFilename;
                            expander.imageArtBaseUri = input_playlist.imageArtBaseUri;
                            expander.imageSquareBaseUri = input_playlist.imageSquareBaseUri;
                            playlist = expander.addTracks(expanderTrackFiles, expanderTrackTitles,
                                    expanderTrackDescriptions, expanderTrackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived while the tracks were being added or the playlist
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before the broadcast goes out.
                    // broadcastPlaylistExpanded then makes it the new currentPlaylist, so a later
                    // SAVE stores the expanded version.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlist_id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever was last published; if there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // do nothing (this is handled in onStartCommand on the main thread)
        }
    }

    /**
     * Returns null on every path except a fresh read. The status it sets tells callers which case
     * occurred, except on the cancelled or failed early return, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    return playlist;
                }

                // check if playlist is too old
                long age_millisecs = now - store.lastModifiedTimeMillisecs;
                // Example: a file modified 30 hours ago against the one-day default gives an age
                // of 108,000,000 ms, which exceeds 86,400,000, so the result is STALE. A
                // modification time in the future, giving a negative age, also counts as stale.
                if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // FRESH is set only after readPlaylist returns; if readPlaylist throws an
                // IOException the status becomes ERROR_LOADING instead.
                playlist = store.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach SAVED broadcasts ERROR_SAVING. The new store replaces the old one,
     * and because status is SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store is built from the playlist before writing, replacing any store left from
            // loading.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves onDestroy in this process; the preference serves readStatus callers that
     * have no reference to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS,status);
    }

    /********************************
    * BROADCAST FUNCTIONS
    ********************************/

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing here is the only way a load becomes visible to EXPAND and SAVE.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which phase failed or was cancelled; filename and id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /********************************
    * STATUS FUNCTIONS
    ********************************/

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can use them
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context_wrapper) {
        return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context_wrapper.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN. valueOf would throw for a stored string that is not a
        // PlaylistStatus name, but saveStatusPref only writes enum names.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatusPref(String pref_key, PlaylistStatus pref_status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref_key, pref_status.name());
                // commit() writes synchronously, so the new status is readable before the
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /********************************
    * HELPER FUNCTIONS
    ********************************/

    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string in this class.
        return "com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast38648_PlaylistManager.ACTION_LOAD,
                null, context, Podcast38648_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the staleness check, so any stored playlist is loaded however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

}
