/*
 * Runs the playback state machine (Stopped, Preparing, then Playing or Paused) over the playlist a
 * screen hands over with setPlaylist. PLAY either plays at once or, when it names a different
 * playlist, parks a PendingRequest and fires the supplied load intent until onPlaylistLoaded posts
 * the list back. load opens an asset descriptor, a downloaded file from the bound
 * AudioCacheService, or the uri itself, then prepares asynchronously, and onPrepared starts or
 * pauses. setState mirrors the state into the playlist, broadcasts it, and runs a one-second
 * position tick while playing; onCompletion asks Playlist.moveNext for the next index.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the tracks of one Playlist through a MediaPlayer. Commands come as start intents (PLAY,
 * PAUSE, STOP, PREV, NEXT); the screens bind to it and read its state. Every state change, track
 * change, position tick and error is sent as a local broadcast. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused mean the player
     * can report position and duration.
     */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * load sets this, and stop and onDestroy reset it to NONE.
     */
    private enum SourceKind { NONE, ASSET, CACHE, STREAM, FILE }

    private static final String PREFIX = "com.belbedex.Misharyrashidalafasy.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Interval in milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_TICK_MILLISECS = 1000;

    /**
     * Lets the static onPlaylistLoaded reach the live service. onDestroy clears it only while it
     * still points at this instance, so a newer instance is not wiped.
     */
    private static volatile AudioService runningInstance;

    /** Player type of the screen driving the service; sent back in STATE_CHANGED. */
    int playerType = 0;
    /** Index in getPlaylist() of the loaded track, -1 for none. */
    int currentTrackIndex = -1;

    // Read by the screens' background tasks, so these never touch the MediaPlayer.
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem loadedItem;
    private volatile SourceKind sourceKind = SourceKind.NONE;
    /**
     * At most one PLAY is pending: a later PLAY replaces it, and STOP or setActive(true) drops it.
     */
    private volatile PendingRequest pendingRequest;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Milliseconds to seek to once prepared; 0 starts from the beginning.
     */
    private int seekWhenPrepared;
    /**
     * Set by PAUSE during Preparing, so onPrepared leaves the track paused instead of starting it.
     */
    private boolean pauseWhenPrepared;
    /**
     * The last text broadcast, kept so that the same title is not sent twice in a row.
     */
    private String lastNowPlayingText;

    /** A PLAY whose playlist is not here yet; served by onPlaylistLoaded. */
    private static final class PendingRequest {
        final int index;
        final int seek;
        final String playlistId;
        final String title;

        PendingRequest(int index, int seek, String playlistId, String title) {
            this.index = index;
            this.seek = seek;
            this.playlistId = playlistId;
            this.title = title;
        }
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder leaves cacheService null, and remote tracks then always play from
            // the network.
            if (binder instanceof ServiceBinder) {
                Object service = ((ServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService)
                    cacheService = (AudioCacheService) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while playing, so a pause or stop ends the chain;
            // setState also cancels it on every change.
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                AudioItem item = loadedItem;
                intent.putExtra(EXTRA_FILE, item != null ? item.uri : null);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_TICK_MILLISECS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this,
                AudioCacheService.class);
        // BIND_AUTO_CREATE creates the cache service if needed, and cacheBound records success so
        // that onDestroy unbinds only what was bound.
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type from an earlier PLAY is kept unless this PLAY sets one.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE))
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist current = playlist;
            // A PLAY naming a playlist other than the loaded one cannot be served yet. For
            // example, with playlist "a" loaded, PLAY for "b" at index 3 parks (3, seek, "b"), and
            // a later onPlaylistLoaded for "b" plays index 3.
            if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
                pendingRequest = new PendingRequest(index, seek, playlistId,
                        intent.getStringExtra(EXTRA_TITLE));
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // the playlist cannot be loaded; the request stays pending
                    }
                }
                // trackTitle falls back to the parked title only when the current item has no
                // title.
                broadcastNowPlayingTextIfChanged();
            } else {
                // A PLAY with no id, or for the loaded list, drops any parked request first so
                // that it cannot fire later.
                pendingRequest = null;
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while stopped or already paused does nothing.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // The player cannot pause before it is prepared, so the request is stored for
                // onPrepared.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            pendingRequest = null;
            // Clearing the request first lets stop call stopSelf.
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            Playlist current = playlist;
            if (current != null) {
                if (ACTION_PREV.equals(action))
                    current.previous();
                else
                    current.moveNext(Playlist.AdvanceMode.MANUAL);
                // Prev and next load whatever row Playlist now points at, starting from position
                // 0; without a playlist they do nothing.
                load(current.getCurrentIndex(), 0);
            }
        }
        // If the process is killed after this returns, the service is not recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionTick);
        if (mediaPlayer != null) {
            // release frees the native player, and nulling the field makes a later load build a
            // new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = PlaybackState.Stopped;
        sourceKind = SourceKind.NONE;
        Playlist current = playlist;
        // The playlist can outlive the service, so its mirrored state is reset to Stopped here as
        // well.
        if (current != null)
            current.playerState = PlaybackState.Stopped;
        if (cacheBound)
            unbindService(cacheConnection);
        cacheService = null;
        if (runningInstance == this)
            runningInstance = null;
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Never starts, stops or restarts playback: the screens call it while a track plays. */
    void setPlaylist(Playlist p) {
        // The same list keeps the loaded index: a screen moves its current index to the row it plays.
        if (p != playlist)
            currentTrackIndex = (p != null) ? p.getCurrentIndex() : -1;
        playlist = p;
    }

    /** true: a screen has just given or confirmed the list to use, so a pending PLAY is dropped. */
    void setActive(boolean active) {
        if (active)
            pendingRequest = null;
    }

    AudioItem getCurrentItem() {
        // While a track is loaded, the loaded item is what counts. When stopped, the playlist's
        // current row is reported, so a screen can show the track PLAY would start.
        if (state != PlaybackState.Stopped)
            return loadedItem;
        Playlist current = playlist;
        return (current != null) ? current.getItem(current.getCurrentIndex()) : null;
    }

    /**
     * Falls back from the current item's title, to the pending request's title, to the no_track
     * string; an empty title counts as missing.
     */
    String trackTitle() {
        AudioItem item = getCurrentItem();
        if (item != null && !TextUtils.isEmpty(item.title))
            return item.title;
        PendingRequest request = pendingRequest;
        if (request != null && !TextUtils.isEmpty(request.title))
            return request.title;
        return getString(R.string.no_track);
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The MediaPlayer is prepared, so duration and position are valid. */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean hasTrack() {
        return getCurrentItem() != null;
    }

    boolean isStreaming() {
        return state != PlaybackState.Stopped && sourceKind == SourceKind.STREAM;
    }

    boolean isPlayingFromCache() {
        return state != PlaybackState.Stopped && sourceKind == SourceKind.CACHE;
    }

    int getCurrentPosition() {
        // Returns -1 while preparing or stopped, because the player has no valid position then.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    void seekTo(int ms) {
        // Seeks while preparing or stopped are dropped; a start offset has to come through PLAY's
        // SEEK_TO.
        if (isPrepared())
            mediaPlayer.seekTo(ms);
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist current = playlist;
        // Without a playlist the mode is dropped, and the getters then report OFF and SEQUENTIAL.
        if (current != null)
            current.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return (current != null) ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return (current != null) ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker thread. Serves a pending PLAY when the
     * loaded list is the one it asked for; otherwise the screens hand the list over themselves.
     */
    static void onPlaylistLoaded(final Playlist p) {
        // Hands over to the main thread, where every other state change happens, so play and the
        // player are only used there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningInstance;
                if (service == null || p == null)
                    return;
                PendingRequest request = service.pendingRequest;
                // A list with a different id is ignored here and does not replace the service's
                // playlist.
                if (request != null && request.playlistId.equals(p.id)) {
                    service.pendingRequest = null;
                    service.setPlaylist(p);
                    service.play(request.index, request.seek);
                }
            }
        });
    }

    /** Called by the managers with the expanded list; serves a pending PLAY as a load does. */
    static void onPlaylistExpanded(Playlist p) {
        onPlaylistLoaded(p);
    }

    private void play(int index, int seek) {
        Playlist current = playlist;
        if (current == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0)
            index = Math.max(current.getCurrentIndex(), 0);
        if (!current.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // PLAY for the loaded track never restarts it: a paused track resumes from its position, a
        // preparing one cancels any pending pause, and a playing one is left alone.
        if (index == currentTrackIndex && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            } else {
                pauseWhenPrepared = false;
            }
            return;
        }
        load(index, seek);
    }

    private void load(int index, int seek) {
        // Remembered so that TRACK_CHANGED is sent only when the index really changes.
        int previousIndex = currentTrackIndex;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } else {
                // reset puts a used player back in its idle state so that a new data source can be
                // set.
                mediaPlayer.reset();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Playlist current = playlist;
            // The playlist cursor and currentTrackIndex move together, so they agree after every
            // load.
            current.setCurrentIndex(index);
            currentTrackIndex = index;
            AudioItem item = current.getItem(index);
            loadedItem = item;
            seekWhenPrepared = seek;
            pauseWhenPrepared = false;
            AudioCacheService cache = cacheService;
            if (item.isAsset()) {
                String folder = current.folder;
                // When a folder is set, assets live under it, so folder "quran" with uri "001.mp3"
                // opens "quran/001.mp3".
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    // The descriptor can be closed at once, because setDataSource has already
                    // taken the file region it needs.
                    fd.close();
                }
                sourceKind = SourceKind.ASSET;
            } else if (item.isRemote() && cache != null && cache.isDownloaded(item.uri)
                    && new File(cache.getFilePath(item.uri)).exists()) {
                // A cached copy always wins over the network.
                mediaPlayer.setDataSource(cache.getFilePath(item.uri));
                sourceKind = SourceKind.CACHE;
            } else {
                // Local files and uncached network items go straight to the player; network items
                // count as STREAM.
                mediaPlayer.setDataSource(item.uri);
                sourceKind = item.isRemote() ? SourceKind.STREAM : SourceKind.FILE;
            }
            // Preparation runs in the background, and onPrepared or onError follows later on the
            // main looper.
            mediaPlayer.prepareAsync();
            if (index != previousIndex)
                broadcastTrackChanged();
            // The broadcasts go out in this order: TRACK_CHANGED, then STATE_CHANGED with
            // Preparing, then the now-playing text.
            setState(PlaybackState.Preparing);
            broadcastNowPlayingTextIfChanged();
        } catch (Exception e) {
            // Any failure, such as a missing asset or an unusable uri, stops playback and is
            // reported as an ERROR broadcast with the exception message.
            stop();
            broadcastError(getString(R.string.error_message, e.getMessage()));
        }
    }

    private void stop() {
        mainHandler.removeCallbacks(positionTick);
        // reset keeps the player object for the next load; only onDestroy releases it.
        if (mediaPlayer != null)
            mediaPlayer.reset();
        sourceKind = SourceKind.NONE;
        pauseWhenPrepared = false;
        // No STATE_CHANGED is sent when playback is already stopped.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        // While a PLAY still waits for its playlist, the service stays alive so that
        // onPlaylistLoaded can find runningInstance.
        if (pendingRequest == null)
            stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeking happens before start, so playback begins at the saved position.
        if (seekWhenPrepared > 0)
            mp.seekTo(seekWhenPrepared);
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            // The prepared player waits at its seek position, and a later PLAY resumes it with
            // start.
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Repeat, shuffle and the end of the list are Playlist.moveNext's rules; -1 ends playback. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current == null) {
            stop();
            return;
        }
        // AUTOMATIC lets the playlist apply its repeat and shuffle rules for an unattended
        // advance.
        current.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        int index = current.getCurrentIndex();
        if (index == -1)
            stop();
        else
            load(index, 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        broadcastError(getString(R.string.error_message, "MediaPlayer error " + what + "/" + extra));
        return true;
    }

    private void setState(PlaybackState newState) {
        // state is volatile and written before the broadcast, so receivers that query the service
        // see the new value.
        state = newState;
        Playlist current = playlist;
        if (current != null)
            current.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item travels as a Parcelable, and it is null when stopped with no current playlist
        // row.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        // The old tick is always cancelled first, so at most one chain runs, and a new one starts
        // a second after entering Playing.
        mainHandler.removeCallbacks(positionTick);
        if (newState == PlaybackState.Playing)
            mainHandler.postDelayed(positionTick, POSITION_TICK_MILLISECS);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingTextIfChanged() {
        String text = trackTitle();
        // lastNowPlayingText starts out null, so the first call always broadcasts.
        if (!text.equals(lastNowPlayingText)) {
            lastNowPlayingText = text;
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
