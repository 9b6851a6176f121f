/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. The activity binds to AudioService for playback and to AudioCacheService for download
 * status and saved positions, and it listens to local broadcasts from those services and from a
 * file downloader to keep the seek bar, status text, play/pause buttons and menu items current.
 * onStart picks the playlist and track, binds both services and registers the three receivers;
 * onStop saves the cache, unbinds and unregisters them, so the service references are cleared once
 * the activity stops. Most handlers first check that an event's URI or track matches the shown
 * episode (trackIndex within playlist) before changing any view.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast38647_Episode extends AndromoActivity {

    // === CONFIGURATION OPTIONS ===
    private static boolean downloadsEnabled;
    /**
     * Name of the cache store that AudioCacheService selects on connect and again in onStart; the
     * LOADED broadcast is acted on only when its filename is this one or PODCAST_CACHE_FILENAME.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Cache file loaded and merged right after AUDIO_CACHE_FILENAME is selected; the same pair of
     * calls runs in cacheConnection and in onStart.
     */
    private static final String PODCAST_CACHE_FILENAME = "Podcast38647_cache.dat";

    // Context menu item ids
    private static final int ContextItemDownloadAndPlay = 11;
    /**
     * These context menu ids run from 11 to 19, are all distinct, and are matched in
     * onContextItemSelected; addMenuItem uses them to avoid adding the same entry twice when
     * several branches of onCreateContextMenu qualify.
     */
    private static final int ContextItemDownload = 12;
    private static final int ContextItemCancel = 13;
    private static final int ContextItemStream = 14;
    private static final int ContextItemPlay = 15;
    private static final int ContextItemPause = 16;
    private static final int ContextItemStop = 17;
    private static final int ContextItemRewind = 18;
    private static final int ContextItemDelete = 19;

    // === LOCAL VARIABLES ===
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 means the podcast id has not been resolved yet; onCreate resolves it once through
     * PodcastIdResolver, and loadTrack later uses it to look up the podcast name.
     */
    int podcastId = -1;
    /**
     * Zero-based index of the episode shown, or -1 when none is selected. It is written to the
     * "Track" key in onSaveInstanceState, read back in onCreate, and compared against the
     * service's currentTrackIndex to tell whether the player is on this episode.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Play mode used by the play button and the Play context item; onStart replaces this default
     * with the user's preference each time the activity becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so each receiver is registered at most once per
     * start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set from the binder in the service connections and cleared in onServiceDisconnected and
     * onStop; every use checks for null because broadcasts and clicks can arrive before binding
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Connected flags become true once a connection hands over a service; BindRequested flags are
     * raised when bindService is called, so onStart and startPlayerService do not bind a second
     * time while a connection is still pending. onStop resets them.
     */
    private boolean playerServiceConnected, cacheServiceConnected, playerBindRequested, cacheBindRequested;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private TextView currentTimeText, totalTimeText, statusText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private ProgressBar downloadProgress;
    private View buttonsView;
    /**
     * Blink phase for the current time text; BlinkTimer's runnable flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Handler created with the activity, used to post the delayed status restore after a DELETED
     * broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Menu items cached by onCreateOptionsMenu; they stay null until the options menu is first
     * created, and the update methods skip any that are null.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Starting accent value; applyAccentColor overwrites it in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int toolbarColor, accentColor = 0xDFFFFFFF;

    // Action listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the buttons panel's click
     * action between play and pause without allocating.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Connection with audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If the binder's reference yields no service, the connection is ignored and
            // playerServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            playerServiceConnected = true;

            // If we have a current track selected in this activity, check if the service is using it
            updateSeekBar();

            // Three cases for the service's playlist: it is the same as ours, so we adopt the
            // service's instance and share its current index and state; it holds another playlist
            // but is not preparing, playing or paused, so it gets ours; or it is empty, so it gets
            // ours. A service busy with another playlist is left alone.
            if (playlist != null) {
                // Check if audio service is playing the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // We are playing the same playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playerState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                        // Service is not playing anything, but it has a playlist loaded
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value this activity puts in the PLAYER_TYPE
                        // extra and checks in STATE_CHANGED broadcasts before reacting.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the goto-current-track item reflects the reconciled
                // playlist.
                supportInvalidateOptionsMenu();

                // Resumes the blinking paused indicator when the service is paused on exactly the
                // episode shown here.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem selected = playlist.getCurrentItem();
                    if (selected != null && selected.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Activity was re-created, check if the audio service has the playlist that fits this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // We were just re-created
                    if (audioService.playerType == 2) {
                        // With no playlist of its own, the activity adopts the service's playlist
                        // only if it was left by a type 2 player whose activity class name equals
                        // this class or whose activity name is part of this class name, then shows
                        // the service's current track.
                        String thisClassName = getClass().getName();
                        if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            playerServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Runs when AudioCacheService binds; it loads the cache files, then refreshes the
            // status, saved position and menu items for the shown episode.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService == null) return;

            // The audio cache file is selected before the podcast cache is loaded and merged;
            // onStart repeats this pair when the service is already bound.
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);

            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null) {
                    updateCacheStatus(selected.uri);

                    // Restore saved progress if necessary
                    boolean playing = audioService != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (!playing) {
                        restoreSavedProgress(selected.uri);
                    }
                }

                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    // Toggles the visibility of the current time text while it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // BlinkTimer runs this on each tick to toggle the current time text; stopBlinking makes
        // the text visible again.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Syncs the seek bar with the player, or with the saved position when the player is elsewhere,
     * and re-installs the drag listener. It does nothing until AudioService is bound, and it looks
     * up the seek bar again each time because onStop clears the cached view.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean audioServiceOnThisPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            boolean audioServiceOnThisTrack = audioServiceOnThisPlaylist && audioService.currentTrackIndex == trackIndex;

            // The live path requires the service to be prepared and on this playlist and track.
            // Positions and durations here are in milliseconds, the same unit loadTrack uses when
            // it sets the maximum from the item's duration in seconds.
            if (audioService.isPrepared() && audioServiceOnThisTrack) {
                // Audio service is available and is on this track
                // Set current track duration and position
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();
                setTotalTimeText(totalDuration > 0 ? FormatUtils.formatMillis(totalDuration) : "0:00");

                // Start updating the seek bar if we are playing
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater chain, which keeps reposting itself
                    // while the player is playing.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // Audio service is not available or is on a different track
                // Set the seek bar to the saved position for the current track
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                // When the player is elsewhere, the bar shows the position the cache service saved
                // for this URI; a saved value of 0 or less shows "0:00".
                if (audioCacheService != null && track != null) {
                    int savedPosition = audioCacheService.getProgress(track.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache service the bar returns to 0 but the time text is left as
                    // it was.
                    seekBar.setProgress(0);
                }
            }

            // Listen to position changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. Seeking the player happens only when it is on
                    // this track, but the new position is saved for the shown URI either way, so
                    // dragging on an episode that is not playing sets where startPlayback will
                    // begin via getSeekPosition.
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(FormatUtils.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Set up play/pause state but don't change the play mode
            updatePlayPauseButtons(audioService.isPlaying() && audioServiceOnThisTrack);
        }
    }

    /**
     * Refreshes the seek bar and time text once a second. It reposts itself only while the player
     * is playing, so a pause ends the chain after one last update; if the player is on another
     * track the views are left alone but the chain keeps running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Keep updating the progress if we are still on this track
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Same playlist-and-track test as in updateSeekBar; a position of 0 or less is
                // shown as "0:00".
                boolean audioServiceOnThisPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                boolean audioServiceOnThisTrack = audioServiceOnThisPlaylist && audioService.currentTrackIndex == trackIndex;
                if (audioServiceOnThisTrack) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Stops when playback stops, so nothing is rescheduled once the service is paused
                // or stopped.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Sets up the controls panel and button listeners, resolves the podcast id and restores the
     * saved track index; the playlist itself is loaded later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast38647_activity_title);

        // Inflate controls panel
        ViewStub stub = findViewById(R.id.music_controls);
        // Replaces the stub's layout with the episode controls; if inflation yields nothing, the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID: the inflated controls keep the id given in their own layout
            // rather than taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button actions
        if (playButton == null) {
            // Play and pause buttons and the buttons panel all get the context menu, so a long
            // press on any of them opens the episode actions built in onCreateContextMenu.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Cache podcast ID
        if (podcastId == -1) {
            // Resolved only while podcastId still holds -1.
            podcastId = PodcastIdResolver.getId(this, "com.belbedex.Misharyrashidalafasy.Podcast38647");
        }

        // Restore TrackIndex from saved instance state but only if we know the playlist
        if (savedInstanceState != null) {
            // Activity is being re-created
            // Restore the currently selected audio item
            trackIndex = savedInstanceState.getInt("Track");
            // trackIndex read from the "Track" key is kept even when no track is loaded here;
            // onStart loads it once the playlist is known, and takes the intent's TRACK_INDEX
            // instead only when it is still -1.
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38647_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // Load ads
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Set volume control stream so the user can adjust playback volume using hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default accent color to the controls
        applyAccentColor(Color.WHITE);
    }

    /**
     * Handles progress, cancel and error events from the file downloader for the shown episode
     * only; each event's FROM_URI must be non-empty and equal to getCurrentUri before any view
     * changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("com.belbedex.Misharyrashidalafasy.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.belbedex.Misharyrashidalafasy.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows bytes of total and the bar is sized
                        // in kilobytes; with no total only the byte count is shown and the bar is
                        // untouched. setDownloadProgress hides the bar once progress reaches the
                        // maximum.
                        if (total > 0) {
                            setStatusMessage(FormatUtils.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(FormatUtils.toKilobytes(progress), FormatUtils.toKilobytes(total));
                        } else {
                            setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        // A cancelled or failed download hides the progress bar; the error case
                        // prefers the service's message and falls back to the generic ERROR status
                        // when the message is missing or empty.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioCacheService events for the shown episode into the status text, progress bar
     * and menu items; LOADED is matched by cache filename, STATUS_CHANGE by the FILE extra, and
     * the rest by FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                // Only loads of the two cache files this activity uses trigger a menu refresh;
                // other cache files are ignored.
                if (filename != null && (AUDIO_CACHE_FILENAME.equals(filename) || PODCAST_CACHE_FILENAME.equals(filename))) {
                    updateMenuItems();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // File has been downloaded, or it is already in the cache
                final String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                // Both a finished download and a file already in the cache end the same way:
                // progress hidden, menu refreshed and DOWNLOADED shown and stored.
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        // DOWNLOADED is also persisted. saveCacheStatus stores the player position
                        // with it when the player is on this episode.
                        saveCacheStatus(downloadUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        // Set status to Deleted and then restore it after few seconds
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The "deleted" message stays for 4500 ms, then the status is recomputed:
                        // PLAYING or PAUSED from the player if it is bound, otherwise the cache
                        // service's state for the shown URI.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Put back proper status
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getState(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // And on top of that show a toast notification
                        Toast.makeText(Podcast38647_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String downloadUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String changedFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILE");
                if (changedFile != null && changedFile.length() > 0) {
                    if (changedFile.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATUS");
                        // The status string must be the name of a CacheStatus constant; valueOf
                        // throws IllegalArgumentException for any other text.
                        if (status != null) {
                            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts: playback state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATE");
                final int playerType = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.belbedex.Misharyrashidalafasy.extra.CURRENT_ITEM");

                // Event may have come from a podcast episode (MediaPlayer type)
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Only a type 2 player event whose item is the playlist's current item, with
                    // that current item being the shown track, updates the state; any other state
                    // change resets this screen to stopped with the play button shown.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(newState));

                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        // Becoming Playing can move the playlist's current track, so the
                        // goto-current-track item is rechecked.
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    // Make sure we are stopped at this podcast episode
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                final String filename = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILE");
                // The FILE extra must equal the shown URI; the new position goes to the seek bar,
                // the time text and the cache service's saved progress.
                if (isCurrentFile(filename)) {
                    seekPosition = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing TRACK_INDEX extra gives -1, which loadTrack ignores because getItem
                // finds no item for it.
                int selectedTrack = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", -1);
                // The screen follows the player to the track it switched to on this playlist. If
                // the index is the one already shown, nothing is reloaded.
                if (selectedTrack != trackIndex && isPlaylistActive()) {
                    // Switch to selected track
                    loadTrack(selectedTrack);
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the player service is bound.
                if (audioService != null) {
                    // Playback error
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Starts playback in the current play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses playback; pausePlayback ignores the click unless the player is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    // === VIEW HELPERS ===

    private boolean canDownload(final String url) {
        // Without the cache service nothing can be downloaded. Otherwise any status except QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED and ERROR all
        // do.
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getState(url);

        return status != CacheItem.CacheStatus.QUEUED &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True only for DOWNLOADING; a queued download gives false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(final String url) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getState(url);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used by onPrepareOptionsMenu and the context menu to offer cancelling a download that is
     * still waiting as well as one already running.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getState(url);

        return status == CacheItem.CacheStatus.QUEUED ||
                        status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns an empty string when there is no playlist or trackIndex has no item. Broadcast
     * handlers reject empty URIs before comparing, so the empty value never matches an event.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem selected = playlist.getItem(trackIndex);
            if (selected != null) {
                return selected.uri;
            }
        }

        return "";
    }

    /**
     * Shows the cache service's status for the URI; with the service unbound the status text is
     * left unchanged.
     */
    private void updateCacheStatus(final String url) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(url));
        }
    }

    /**
     * Falls back to NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(final String url) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getState(url);
        }

        return status;
    }

    /**
     * Replaces NONE with the given default. For example, getCacheStatus(uri, PLAYING) gives
     * PLAYING when the cache knows nothing of the file, but DOWNLOADED when the file is cached, so
     * a playing cached episode shows its cache status.
     */
    private CacheItem.CacheStatus getCacheStatus(final String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getState(filename);
        }

        if (status == CacheItem.CacheStatus.NONE) {
            return defaultStatus;
        }

        return status;
    }

    /**
     * Null and empty names never match, even when getCurrentUri is also empty.
     */
    private boolean isCurrentFile(final String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its description.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Falls back to 0 when the seek bar view is missing; startPlayback uses this as the SEEK_TO
     * position.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * True only when the player is bound, holds this playlist and is positioned on the shown
     * track.
     */
    private boolean isCorrectTrack() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares against the playlist's own current index, without asking the player.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the bound player holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Adds the item only if the id is not already in the menu.
     */
    private static void addMenuItem(ContextMenu contextMenu, final int id, final int title) {
        if (contextMenu.findItem(id) == null) contextMenu.add(Menu.NONE, id, Menu.NONE, title);
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Returns the bar to 0 and the time text to "0:00", but leaves the total time as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only positive saved positions are applied; 0 or a missing entry leaves the bar unchanged.
     */
    private void restoreSavedProgress(final String filename) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(filename);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(FormatUtils.formatMillis(savedPosition));
            }
        }
    }

    /**
     * Looks the view up again after onStop has cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Both values come from FormatUtils.toKilobytes. The bar is visible only while progress is
     * below max: 300 of 1000 shows it, 1000 of 1000 hides it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    // Stores the status of a cached file together with the play position, if the player is on it
    private void saveCacheStatus(final String uri, CacheItem.CacheStatus status) {
        // Needs a URI, the cache service and a playlist. When the player is on this track its
        // current position is stored together with the status; otherwise only the status is stored
        // and the saved position is left alone.
        if (uri != null && audioCacheService != null && playlist != null) {
            int playPosition = isCorrectTrack() ? audioService.getCurrentPosition() : -1;
            if (playPosition != -1) {
                audioCacheService.setProgressAndState(uri, playPosition, status);
            } else {
                audioCacheService.setState(uri, status);
            }
        }
    }

    /**
     * Maps a broadcast playback state onto the buttons, seek bar, blinking and status line;
     * updatePlaybackState applies the same mapping to the state read from the service.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        // Update play/pause buttons state
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

        // Update status indicator
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // Playing shows the file's cache status, with PLAYING as the fallback when the cache
            // has none.
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            // Stopped resets the position and shows the cache status, with STOPPED as the
            // fallback, which setStatusText renders as an empty line.
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            // Preparing shows "buffering" only for a remote item that is not already downloaded;
            // local and cached files keep their current status.
            if (playlist == null) return;

            final AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                if (selectedItem.isRemote() && ((audioCacheService == null || !audioCacheService.isDownloaded(selectedItem.uri)))) {
                    // Let the user know we are buffering for audio files
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void updatePlaybackState() {
        // Reads the state directly from the bound service; loadTrack calls it so a newly shown
        // track reflects what the player is doing.
        if (audioService == null) return;

        // Update play/pause buttons state
        updatePlayPauseButtons(audioService.isPlaying());

        // Update status indicator
        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist == null) return;

            final AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                if (selectedItem.isRemote() && ((audioCacheService == null || !audioCacheService.isDownloaded(selectedItem.uri)))) {
                    // Let the user know we are buffering for audio files
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons panel does the same
     * action as the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Button panel changes state too
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking() {
        // Has no effect until currentTimeText has been looked up; stopping also makes the text
        // visible again, in case a tick left it hidden.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateMenuItems() {

        // Set when any item's visibility really changes, so the menu is invalidated only when
        // needed; invalidating reruns onPrepareOptionsMenu.
        boolean itemsDirty = false;

        // Downloads
        if (audioCacheService != null && playlist != null) {

            String currentUri = getCurrentUri();
            AudioItem selectedItem = playlist.getItem(trackIndex);

            // Download-related items need a remote item that is not yet cached; Delete needs a
            // remote item that is cached.
            boolean shouldEnableDownload = selectedItem != null && selectedItem.isRemote() && !audioCacheService.isDownloaded(currentUri);

            // Download
            if (downloadItem != null) {
                boolean newValue = shouldEnableDownload && canDownload(currentUri);
                if (downloadItem.isVisible() != newValue) {
                    downloadItem.setVisible(newValue);
                    itemsDirty = true;
                }
            }

            // Cancel Download
            if (cancelDownloadItem != null) {
                boolean newValue = shouldEnableDownload && isDownloading(currentUri);
                if (cancelDownloadItem.isVisible() != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    itemsDirty = true;
                }
            }

            // Delete
            if (deleteItem != null) {
                boolean newValue = selectedItem != null && selectedItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
                if (deleteItem.isVisible() != newValue) {
                    deleteItem.setVisible(newValue);
                    itemsDirty = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsDirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsDirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsDirty = true;
            }
        }

        // Without a cache service or playlist, the earlier branch hides all three download items.
        if (itemsDirty) supportInvalidateOptionsMenu();
    }

    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = this.gotoCurrentTrackItem.isVisible();
            // Shown only when the player holds this playlist, a track is shown, and the playlist's
            // current track is a different one.
            boolean newValue = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (isVisible != newValue) {
                gotoCurrentTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // === PLAYBACK HELPERS ====

    private void startPlayback(PlayMode playMode) {
        // Does nothing without a playlist or a valid trackIndex. A bound player is given this
        // playlist and made active first, so the PLAY intent's TRACK_INDEX refers to this
        // playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem == null) return;

            // Local files and assets are always played directly, starting from the seek bar
            // position, which is also saved as the file's progress.
            if (selectedItem.isLocalFile() || selectedItem.isAsset()) {
                // Play as local file
                Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(selectedItem.uri, seekPosition);
                }
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startPlayerService(intent);
            } else if (!selectedItem.isVideo()) {
                // Play from podcast episode
                if (selectedItem.isRemote()) {
                    // For audio files we either play from cache or from network depending on which play mode was selected
                    if (audioCacheService != null) {
                        // A cached remote file is always played from the cache, whatever the play
                        // mode. The status reads STREAMING only if the player is already streaming
                        // this same file, otherwise PLAYING.
                        if (audioCacheService.isDownloaded(selectedItem.uri)) {
                            // Play cache file, we never stream when cache is available
                            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(selectedItem.uri, seekPosition);
                            CacheItem.CacheStatus status = audioService != null && audioService.isStreaming() && isCurrentFile(audioService.getCurrentItem().uri) ?
                                    CacheItem.CacheStatus.STREAMING :
                                    CacheItem.CacheStatus.PLAYING;
                            setStatusText(status);
                            startPlayerService(intent);
                        } else {
                            // In stream mode an uncached file is streamed; the status reads
                            // PLAYING only if the player is already playing this file from the
                            // cache.
                            if (playMode == PlayMode.STREAM) {
                                // File is not in cache and we are in stream mode so we stream it
                                Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(selectedItem.uri, seekPosition);
                                CacheItem.CacheStatus status = audioService != null && audioService.isPlayingFromCache() && isCurrentFile(audioService.getCurrentItem().uri) ?
                                        CacheItem.CacheStatus.PLAYING :
                                        CacheItem.CacheStatus.STREAMING;
                                setStatusText(status);
                                startPlayerService(intent);
                            } else {
                                // File is not in cache but we are in download mode so we download it
                                if (canDownload(selectedItem.uri)) {
                                    // In download mode the file is downloaded and playback is left
                                    // to the pending intent from
                                    // Podcast38647.createPlayPendingIntent. The seek position is
                                    // saved first so playback can resume there. Nothing happens
                                    // when canDownload is false, for example while the file is
                                    // already queued.
                                    String uri;
                                    uri = selectedItem.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isAvailable()) {
                                            audioCacheService.setProgress(selectedItem.uri, getSeekPosition());
                                            // A false result from startDownload is reported with a
                                            // toast; a fresh request code from
                                            // RequestCodeGenerator keeps the pending intent
                                            // distinct from earlier ones.
                                            if (!audioCacheService.startDownload(uri, false, true, Podcast38647.createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, RequestCodeGenerator.next()))) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                        // Download mode ends here, so no PLAY intent is sent.
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be played while the cache service is unbound,
                        // because the cache decides between cached play, streaming and
                        // downloading.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startPlayerService(final Intent intent) {
        // Starting the service keeps it running apart from this activity's binding.
        startService(intent);

        // Binds only if no connection exists; when already connected, the seek bar is synced right
        // away instead.
        if (!playerServiceConnected) {
            // Player service is not connected yet
            playerBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            // Sync up UI
            updateSeekBar();
        }
    }

    private void pausePlayback() {
        // Ignored unless the player holds this playlist on the shown track. PAUSED is recorded in
        // the cache before the PAUSE action is sent.
        if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows the episode at the given index and refreshes all state tied to it. An index with no
     * item returns early and leaves trackIndex unchanged.
     */
    private void loadTrack(final int trackIndex) {
        if (playlist == null) return;

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null) return;

        // For playlist purposes index numbers are zero based
        this.trackIndex = trackIndex;

        // Parsed dates are shown relative to now, at minute resolution with abbreviated units and
        // months; a date DateParser cannot read is shown as the raw string.
        String trackTitle = selectedItem.title;
        String trackDescription = selectedItem.description;
        String publicationDate = "";

        // Parse publication date
        if (selectedItem.date != null && selectedItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(selectedItem.date);
            Date now = new Date();
            if (parsedDate != null) {
                CharSequence timeString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                publicationDate = timeString.toString();
            } else {
                publicationDate = selectedItem.date;
            }
        }

        TextView text = findViewById(R.id.title_text);
        if (text != null) {
            text.setText(trackTitle);
        }

        text = findViewById(R.id.track_text);
        // The position label is one-based: trackIndex 0 in a playlist of 5 is shown as x_of_y with
        // 1 and 5.
        if (this.trackIndex != -1 && playlist != null) {
            String trackPosition = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(trackPosition);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        text = findViewById(R.id.date_text);
        if (publicationDate != null && publicationDate.length() > 0) {
            if (text != null) {
                text.setText(publicationDate);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        text = findViewById(R.id.description_text);
        if (text != null) {
            // A null description shows the no_description text instead.
            text.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
        }

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        String artistString = "";

        // artistString is fixed to an empty string here, so this check always fails and the else
        // branch hides the artist heading, line and text.
        if (artistString.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistString);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Status first, then the download bar is hidden unless the file is still downloading, so a
        // bar left by another episode does not remain.
        updateCacheStatus(selectedItem.uri);

        CacheItem.CacheStatus status = getCacheState(selectedItem.uri);
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restore saved progress if necessary
        restoreSavedProgress(selectedItem.uri);

        // Set total song time for seek bar
        if (selectedItem.duration > 0) {
            setTotalTimeText(FormatUtils.formatSeconds(selectedItem.duration));
            // Item duration is in seconds and the seek bar in milliseconds: 245 s gives a maximum
            // of 245000. A duration of 0 leaves the previous total and maximum.
            if (getSeekBar() != null) seekBar.setMax(selectedItem.duration * 1000);
        }

        // Menu items and playback state are refreshed last, after trackIndex and the views reflect
        // the new episode.
        updateGotoCurrentTrackItem();
        updateMenuItems();
        updatePlaybackState();

        getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(PodcastIdResolver.resolveName(this, podcastId)).append(")");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // === Configurations ===

    /**
     * Loads Action Bar menu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the episode menu and keeps references to the items that the update methods
        // toggle later.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache MenuItems for faster state updates later
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show or remove the share item
        if (shareEnabled) {
            // When sharing is enabled the share item is shown on the action bar with the share
            // icon.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off the item is removed from the menu entirely, not just hidden.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Updates option menu items
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Goto current track
        if (gotoCurrentTrackItem != null) {
            // Goto-current-track is shown only when the bound player holds this playlist and its
            // current track is set and differs from the shown one.
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistActive && playingTrack != -1 && playingTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Downloads
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Download items need downloadsEnabled, the cache service and a playlist; otherwise
            // all three are hidden. Cancel is offered for queued downloads as well as running
            // ones.
            String currentUri = getCurrentUri();
            AudioItem selectedItem = playlist.getItem(trackIndex);
            boolean shouldEnableDownload = selectedItem != null && selectedItem.isRemote() && !audioCacheService.isDownloaded(currentUri);

            // Download in background
            if (downloadItem != null) {
                downloadItem.setVisible(shouldEnableDownload && canDownload(currentUri));
            }

            // Cancel download
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(shouldEnableDownload && isQueuedOrDownloading(currentUri));
            }

            // Delete
            if (deleteItem != null) {
                deleteItem.setVisible(selectedItem != null && selectedItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
            }

        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates context menu items
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the play and pause buttons and the buttons panel, based
        // on the cache and player state of the shown episode.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header title is set and no items are
        // added.
        if (audioCacheService != null && playlist != null) {

            // Check if we can download at all
            String currentUri = getCurrentUri();
            final AudioItem selected = playlist.getItem(trackIndex);

            // Remote episodes that are not cached get download, cancel, stream, pause and stop
            // choices; local or cached episodes get play, pause and stop.
            if (selected != null && selected.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {

                // Downloads
                if (downloadsEnabled && canDownload(currentUri)) {
                    addMenuItem(menu, ContextItemDownloadAndPlay, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, ContextItemDownload, R.string.audio_context_menu_download);
                }

                // Cancel download
                if (isQueuedOrDownloading(currentUri)) {
                    addMenuItem(menu, ContextItemCancel, R.string.audio_context_menu_cancel_download);
                }

                // Play from stream - check cache status first to make sure we don't enable it for files we are already streaming
                boolean shouldAddContextItem = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(currentUri);
                    // Stream is hidden while the file is streaming, downloading, downloaded,
                    // playing or paused.
                    shouldAddContextItem = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (shouldAddContextItem) {
                    addMenuItem(menu, ContextItemStream, R.string.audio_context_menu_stream);
                }

                // Pause playback
                if (isCorrectTrack() && audioService.isPlaying()) {
                    // isCorrectTrack confirms that audioService is not null before isPlaying is
                    // called.
                    addMenuItem(menu, ContextItemPause, R.string.audio_context_menu_pause);
                }

                // Stop playback
                if (isCorrectTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ContextItemStop, R.string.audio_context_menu_stop);
                }
            } else {

                // With the player unbound isCorrectTrack is false, so the negated test passes and
                // Play is added.
                if (audioService == null) {
                    if (!(isCorrectTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, ContextItemPlay, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isCorrectTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, ContextItemPlay, R.string.audio_context_menu_play);
                    }

                    // Pause playback
                    if (isCorrectTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, ContextItemPause, R.string.audio_context_menu_pause);
                    }

                    // Stop playback
                    if (isCorrectTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, ContextItemStop, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the seek bar is past 0, including a saved position on an
            // episode that is not playing.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, ContextItemRewind, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                // Delete is offered for any cached file, outside the remote-only check above.
                addMenuItem(menu, ContextItemDelete, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Context Menu has been selected
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Cases that return true skip the analytics call at the end; the stream, play and
        // download-and-play paths break out to it.
        switch (item.getItemId()) {
            // Play right away in stream mode
            case ContextItemStream: {
                // Streams right away even if the preferred play mode is download.
                startPlayback(PlayMode.STREAM);
                break;
            }

            // Play right away in the selected play mode
            case ContextItemPlay: {
                startPlayback(playMode);
                break;
            }

            // Download in background
            case ContextItemDownload: {
                // With the cache service unbound, the download is requested through a DOWNLOAD
                // intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Download and play when finished
            case ContextItemDownloadAndPlay: {
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        // A fresh request code keeps each auto-play pending intent separate from
                        // earlier ones.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoPlayIntent = Podcast38647.createPlayPendingIntent(this, playlist, trackIndex, selected.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", true);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        // With a playlist and a selected item, this break leads to the analytics
                        // call; without them the case returns true and does nothing.
                        break;
                    }
                }
                return true;
            }

            // Stop playback
            case ContextItemStop: {
                // STOP is sent only while the bound player holds this playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Rewind
            case ContextItemRewind: {
                // Rewinding seeks the player to 0 and clears the saved progress of the playlist's
                // current item, the one playing; the seek bar is reset only when that item is the
                // shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        if (selectedItem != null) {
                            audioCacheService.setProgress(selectedItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCorrectTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            // Pause
            case ContextItemPause: {
                // Pausing needs the player to be on this track; pausePlayback repeats the same
                // test.
                if (isCorrectTrack()) {
                    pausePlayback();
                }
                return true;
            }

            // Cancel download
            case ContextItemCancel:
                // Cancelling works only while the cache service is bound; unlike download and
                // delete there is no intent fallback.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Delete
            case ContextItemDelete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only by cases that break out of the switch.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Menu Action Item is selected
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the preferences and share cases fill this intent and it is started at the end;
        // other handled items return true without starting anything.
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            // Same rewind steps as the Rewind context item.
            case R.id.rewind: { // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        if (selectedItem != null) {
                            audioCacheService.setProgress(selectedItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCorrectTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }

            // Shows the playlist's current track, or reports by toast that there is no current
            // track or no playlist.
            case R.id.goto_current_track: { // Goto current track
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Download, cancel and delete repeat the context menu steps, with intent fallbacks for
            // download and delete while the cache service is unbound.
            case R.id.download: { // Download in background
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            case R.id.cancel_download: { // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case R.id.delete: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }

            case R.id.share: {
                // The share text defaults to the activity title and becomes the item text once a
                // playlist exists; if the shown index has no item, the shared text is empty.
                String itemText = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        String text = selectedItem.title;
                        String subtitle = selectedItem.artist;
                        String author = selectedItem.album;
                        String publicationDate = selectedItem.date;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasPublicationDate = publicationDate != null && publicationDate.length() > 0;
                        // Adds a bracket of artist, album and formatted date, in that order,
                        // separated by commas. For title "Ep 1", artist "A", album "B" and a
                        // parseable date, the result is "Ep 1 (A, B, <short date>)" followed by a
                        // space and the item URI.
                        if (hasSubtitle || hasAuthor || hasPublicationDate) {
                            text += " (";
                            if (hasSubtitle) {
                                text += subtitle;
                                if (hasAuthor) text += ", " + author;
                                if (hasPublicationDate) {
                                    Date parsedDate = DateParser.parse(publicationDate);
                                    if (parsedDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAuthor) {
                                text += author;
                                if (hasPublicationDate) {
                                    Date parsedDate = DateParser.parse(publicationDate);
                                    if (parsedDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublicationDate) {
                                Date parsedDate = DateParser.parse(publicationDate);
                                if (parsedDate != null) {
                                    text += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        itemText = text + " " + selectedItem.uri;
                    }
                    shareText = itemText;
                }

                // Plain-text send intent wrapped in the listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        if (intent == null) return true;

        startActivity(intent);

        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles the back press.
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same title string as the toolbar title set in onCreate.
        return getString(R.string.Podcast38647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is answered by the shared static parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout used by onCreate.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // A new launch intent replaces the stored one, so later getIntent calls read the new
        // TRACK_INDEX.
        if (intent == null) return;

        setIntent(intent);

        // The playlist manager's current playlist replaces ours only when it has one; otherwise
        // the existing playlist stays.
        Playlist editedPlaylist = Podcast38647_PlaylistManager.getCurrentPlaylist();
        if (editedPlaylist != null) {
            playlist = editedPlaylist;
        }

        // A missing TRACK_INDEX leaves the shown episode unchanged.
        int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
        if (selectedTrack != -1) {
            loadTrack(selectedTrack);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves trackIndex under "Track", the key onCreate reads on re-creation.
        super.onSaveInstanceState(outState);

        // Store currently selected track so we can restore it after the activity gets rotated and recreated
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Loads the playlist and track, binds both services, registers the receivers and syncs the
        // seek bar; onStop undoes the binding and registration.
        super.onStart();

        // Load playlist loaded by podcast activity
        if (playlist == null) {
            // The playlist manager is consulted only while this activity has no playlist.
            playlist = Podcast38647_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known trackIndex, for example one restored in onCreate, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                // Load current track
                loadTrack(trackIndex);
            } else {
                // No valid track index yet, take it from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedTrack != -1) {
                        // Load intent track
                        loadTrack(selectedTrack);
                    }
                }
            }
        }

        // Default play mode from settings
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service and make sure we are updated on its events even if it's already playing
        if (!playerServiceConnected && !playerBindRequested) {
            // Binding alone with BIND_AUTO_CREATE creates the player service without starting
            // playback; the START action and player type 2 go with the bind intent.
            playerBindRequested = true;

            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheServiceConnected && !cacheBindRequested) {
            // The cache service is started and then bound, so it keeps running after this activity
            // unbinds.
            cacheBindRequested = true;

            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When the cache service is already bound, the cache files are selected and merged
            // again on each start.
            if (cacheServiceConnected && audioCacheService != null) {
                // Select and load the cache files
                audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
                audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
            }
        }

        // Create broadcast receivers
        if (audioServiceReceiver == null) {
            // Filters list every broadcast the receivers handle and add the default category.
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Registered only if the previous stop removed it, so a start that follows another start
        // does not register twice.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache service broadcasts, matching the actions handled in AudioCacheServiceReceiver.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Restore progress
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves the cache, unbinds both services, unregisters the receivers and clears cached
        // views.
        super.onStop();

        // Save cache before unbinding
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbind audio service, also when its connection has not arrived or gave no service
        if (playerServiceConnected || playerBindRequested) {
            // The player connection is released both when connected and when a bind is still
            // pending, and both flags and the reference are cleared so the next onStart binds
            // again.
            unbindService(playerConnection);
            playerServiceConnected = false;
            playerBindRequested = false;
            audioService = null;
        }

        // Unbind cache service
        if (cacheServiceConnected) {
            // The cache connection is released only once connected, and its flags are reset.
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister file downloader broadcast receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister audio cache service broadcast receiver
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clear view cache
        statusText = null;
        // Cleared so the next lookup finds the views afresh after the activity returns.
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the blink timer so its runnable no longer updates the view after destruction.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A white toolbar color leaves the controls and header backgrounds unchanged; the accent
        // color is applied either way.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }

        // A white accent is treated by applyAccentColor as a request for the theme's toolbar
        // color.
        applyAccentColor(accentColor);
    }


    private void applyAccentColor(int color) {
        // White resolves the toolbar theme and uses its toolbar color; when the theme attribute is
        // missing (0), accentColor keeps its previous value. Any other color is used as given.
        if (color == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // The resolved color tints the play and pause icons and colors the time, status, track
            // and date texts.
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = color;
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        timeText = findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }

    }

}
