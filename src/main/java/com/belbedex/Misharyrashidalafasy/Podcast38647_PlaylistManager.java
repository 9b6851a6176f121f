/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a saved
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it back to a file. The loaded or expanded playlist goes into a static field, so an
 * expand or save intent acts on whatever an earlier load or expand left there. Each step writes a
 * status to SharedPreferences, which lets the static query methods answer from any component.
 * Results go out as local broadcasts, and AudioService is told about loaded and expanded
 * playlists. A cancel intent is handled on the main thread and sets flags that the worker checks
 * between steps.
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

public class Podcast38647_PlaylistManager extends IntentService {
    /**
     * This prefix starts every action and broadcast name and is also the preferences file name;
     * getPackagePrefix hands it out with a trailing dot.
     */
    private static final String PACKAGE_PREFIX = "com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager";
    // Intent extras use a prefix without the "Podcast38647" part.
    private static final String EXTRA_PREFIX = "com.belbedex.Misharyrashidalafasy.PlaylistManager";
    private static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL_STORING_ACTIVITY = PACKAGE_PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String PREFS_FILE = PACKAGE_PREFIX;
    /**
     * The only key in the preferences file, holding the PlaylistStatus enum name from the most
     * recent setStatus call.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These three fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread, so volatile makes a cancel visible to running work.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * getter and setter used elsewhere.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast38647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only if the store finished without cancel or failure and the file is
     * young enough; otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed store returns null with no status change, so the status stays LOADING.
     * Example: max age 86,400,000 ms and a file last modified 172,800,000 ms ago gives STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            PlaylistStatus status;
            try {
                // The clock is read before load so the time spent reading does not count toward
                // the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // A modification time later than the clock gives a negative age, which is
                    // rejected unless the max age is non-positive.
                    final long age = currentTimeMillis - this.playlistStore.lastModifiedTimeMillisecs;
                    // A non-positive max age accepts a saved playlist of any age.
                    if (maxAgeInMilliSecs <= 0L || (age >= 0L && age <= maxAgeInMilliSecs)) {
                        playlist = this.playlistStore.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    status = PlaylistStatus.STALE;
                    this.setStatus(status);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads only the persisted value, so it works from any Context without a service instance; it
     * returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, playlistStatus.name()));
        }
        return playlistStatus;
    }
    
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }
    
    /**
     * EXPANDING counts as a loading state and as a saving state in the checks below as well.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast38647_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, a null filename or an empty filename skips the store, sets ERROR_SAVING and
     * broadcasts an error. An IOException from save ends the same way after printing the trace.
     * Only a completed save sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status change is persisted at once, so the static isLoading, isSaving and isExpanding
     * queries see it while the work is still running.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREFS_STATUS_KEY, status);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is on disk before the next step; this
                // runs on the worker thread, not the UI thread.
                edit.commit();
            }
        }
    }
    
    /**
     * The status name lets receivers tell which step failed. The filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Podcast38647_PlaylistManager.currentPlaylist;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Podcast38647_PlaylistManager() {
        // The string names the worker thread that processes queued intents.
        super("Podcast38647_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int startFlags, final int startId) {
        // IntentService handles intents one after another, so a cancel would wait behind the work
        // it is meant to stop; catching it here, on the main thread, lets the flags reach the
        // running load or expansion right away.
        if (intent != null && ACTION_CANCEL_STORING_ACTIVITY.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still queued by super; when it reaches onHandleIntent, no branch
        // does any work for it.
        return super.onStartCommand(intent, startFlags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A store that is loading or saving is marked cancelled while the service is torn down,
        // except when the status is SAVING, so an active save is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is persisted before the filename is checked, so callers see loading even if
            // the request then fails.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day is the default maximum age when the intent carries no max-age extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, and any one of the three flags wins.
            // A null result from a cancelled store is therefore reported as CANCELLED_LOADING, not
            // as not loaded.
            if (this.cancelled || (this.playlistStore != null && playlistStore.isCancelled()) || (this.playlistExpander != null && playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static field is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets this playlist.
                    Podcast38647_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the store failed without an exception.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Podcast38647_PlaylistManager.currentPlaylist;
            // Expansion needs a playlist left by an earlier load or expand; without one the
            // request fails with ERROR_EXPANDING.
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // The four ids are passed straight to getStringArray below, so each must name a
            // string-array resource.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; any other value, null included, leaves the
            // choice to the boolean extra. Example: filename "list.dat" with the extra true saves
            // after expanding.
            boolean saveAfterExpanding = !"".equals(filename);
            if (saveAfterExpanding) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                expandedPlaylist = null;
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                }
                else {
                    // The expander starts from the current playlist's id and title and copies
                    // author, image URL, description and link, so the expanded playlist keeps that
                    // metadata.
                    this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.playlistExpander == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = currentPlaylist.author;
                        this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
                        this.playlistExpander.description = currentPlaylist.description;
                        this.playlistExpander.link = currentPlaylist.link;
                        // The four arrays are passed as parallel lists of track data to the
                        // expander, which then builds the new playlist.
                        expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            else {
                expandedPlaylist = null;
            }
            // A cancel that arrived while tracks were being added wins over any built result.
            if (this.playlistExpander != null && playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the static playlist is replaced and the expanded
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one, so later expand or save
                    // intents act on it.
                    Podcast38647_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (!saveAfterExpanding) {
                    return;
                }
                // savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING, so after an
                // expand-and-save the stored status reflects the save.
                this.savePlaylist(expandedPlaylist, filename);
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else {
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left in the static field.
                this.savePlaylist(Podcast38647_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            ACTION_CANCEL_STORING_ACTIVITY.equals(action);
        }
    }
}
