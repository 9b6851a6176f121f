package com.belbedex.Misharyrashidalafasy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio584579 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener, EpisodeListAdapter.AdapterCacheListener, EpisodeListAdapter.AdapterSelectionListener {
    private static boolean shouldSavePlaylist = true;
    /**
     * Registered with the local broadcast manager in onStart for SetRingtoneService's RINGTONE_SET
     * and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belbedex.Misharyrashidalafasy.SetRingtoneService.ERROR".equals(action);
            }
        }
    } //SetRingtoneReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } //AudioCacheServiceReceiver
    /**
     * Receives the five audio service broadcasts registered in onStart: state, position,
     * now-playing text, track change and error. Each one updates only views and the title text
     * held in statusText; none of them changes the playlist or the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing a playlist that isSame as this
            // screen's, so playback started from another list does not move this screen's seek bar
            // or change its title.
            if (! isPlayingCurrentPlaylist()) return;
            if ("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATE");
                intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws on null or on any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (playbackState) {
                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again here before the
                        // reset to zero.
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        // A stopped service blanks the title unless it is showing the no_track
                        // placeholder or statusText is null. For example, after a track ends the
                        // title "Track 2" becomes "", but "no track" stays on screen.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // As soon as a track starts loading, the title is taken from the service
                        // and the progress goes back to zero, because the new position is not
                        // known until Playing arrives.
                        if (audioService != null) setTrackTitle(audioService.trackTitle());
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBarState reads the duration, position and title from the
                        // service again and posts progressUpdater while the service is playing, so
                        // the once-per-second poll starts here.
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // startCurrentTimeBlink starts the blink timer in the other states; pausing
                        // stops it, and the current-time label keeps whatever visibility the last
                        // tick gave it.
                        if (progressTextToggler != null) progressTextToggler.stop();
                        break;
                    }
                    default:
                        break;
                } //switch
                // After any state change the whole list is redrawn so that the rows' playing
                // indicators follow the service. recyclerView is assigned in onCreate and is not
                // null-checked here.
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar's max is the track duration (see updateSeekBarState), so this
                    // position is in the same unit that FormatUtils.formatMillis expects.
                    int position = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                }
                return;
            }
            if ("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track string. A non-empty text is blanked
                // when the service is stopped and the title is not the placeholder: a stopped
                // service sending "Track 3" while "Track 2" is shown clears the title, but with
                // "no track" shown "Track 3" is displayed.
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) trackTitle = "";
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            if ("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED".equals(action)) {
                // not currently used
                return;
            }
            // The error text takes the title's place and is also saved into statusText; a
            // broadcast without a message changes nothing.
            if ("com.belbedex.Misharyrashidalafasy.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
                return;
            }
        }
    }
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * current playlist, NOT_LOADED falls back to a fresh expand, and ERROR with ERROR_EXPANDING
     * hides the refresh spinner. PLAYLIST_SAVED is in the intent filter but matches none of these
     * branches.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. A service with no playlist also counts as same, which
                // means the service is handed the new list below.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                // The modes come from preferences first (see getRepeatMode), so the user's saved
                // choice overrides whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio584579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The field is assigned before syncServicePlaylist, because that method
                    // compares the service's list with the playlist field as well as with its
                    // argument.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch writes the playlist back through the manager. For the
                    // EXPANDED branch, startPlaylistExpand already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    // samePlaylist can be true only when audioService is non-null, so the service
                    // calls inside need no separate check.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The seek bar is synced with the new list. A paused service then stops the
                    // blink that updateSeekBarState may have started, so a paused track keeps a
                    // steady time label.
                    updateSeekBarState();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (progressTextToggler != null) progressTextToggler.stop();
                        }
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays, which also shows the spinner.
                startPlaylistExpand();
            } else if ("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch, except that nothing is saved and the
                // seek bar is not refreshed.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio584579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist, so a failed expand
                // does not leave it spinning.
                hideProgressMenuItem();
            } else if ("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressMenuItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    } //PlaylistManagerReceiver
    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with what the audio service is playing. doInBackground returns a Boolean
     * telling whether any record changed, and onPostExecute redraws the list only in that case.
     * doInBackground reads the activity's fields from the worker thread and dereferences activity
     * without a check, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio584579 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist, and then the
            // result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean sdCardAvailable = StorageUtils.isAvailable();
                boolean networkAvailable = StorageUtils.isNetworkAvailable(activity);
                AudioItem nowPlayingItem = null;
                boolean playlistIsPlaying;
                // With an audio service bound, a pass also rewrites the playing, streaming and
                // paused statuses. Without one, only the download flags are reconciled (the loop
                // in the else branch).
                if (activity.audioService != null) {
                    playlistIsPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        // Placeholder for "nothing of ours is playing". Every use of isCurrentItem
                        // below is also gated on playlistIsPlaying.
                        nowPlayingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends the
                    // pass early. AsyncTask then calls onCancelled instead of onPostExecute, so
                    // the list is not redrawn.
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(nowPlayingItem);
                        // getItem is used without a null check, so a record is expected to exist
                        // for any url that isDownloaded reports.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A record flagged downloaded whose file is gone loses the flag. When
                            // the SD card is unavailable, onDisk is false as well, so the flag is
                            // cleared even if the file is still there.
                            if (cacheItem.downloaded) {
                                boolean onDisk = sdCardAvailable && isCachedFileOnDisk(cacheItem.fileName);
                                if (! onDisk) {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // A record whose status is DOWNLOADED but whose flag is not set is
                                // repaired. It gets the flag when the file exists and goes back to
                                // NONE when it does not; for example, a DOWNLOADED record with a
                                // missing file becomes NONE and changed becomes true.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean onDisk = sdCardAvailable && isCachedFileOnDisk(cacheItem.fileName);
                                    if (onDisk) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued downloads are resumed only when a network is available, and
                            // only for remote items that are not live streams.
                            if (networkAvailable && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isRemote() && (! item.type.isLiveStream())) {
                                    activity.audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING)
                                    || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                // A PLAYING or STREAMING status left on any item other than the
                                // service's current one is reset to STOPPED.
                                if (! (playlistIsPlaying && isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state, overriding any status set above in this pass.
                        if (playlistIsPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheStatus.PAUSED);
                            } else {
                                // A current item whose service is neither playing nor paused is
                                // left as it is, and continue skips the changed flag.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flag and the DOWNLOADED status
                    // are reconciled; an item that needs no change continues without setting
                    // changed.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean onDisk = sdCardAvailable && isCachedFileOnDisk(cacheItem.fileName);
                                if (onDisk) {
                                    // A kept item with its file still present needs no change, so
                                    // changed stays false for it.
                                    continue;
                                } else {
                                    activity.audioCacheService.setFlag(url, false);
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean onDisk = sdCardAvailable && isCachedFileOnDisk(cacheItem.fileName);
                                    if (onDisk) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * False for a null or empty name or when the cache service is gone. Otherwise the name is
         * resolved through getFilePath and checked with File.exists.
         */
        private boolean isCachedFileOnDisk(String localFileName) {
            return (activity.audioCacheService != null) && (localFileName != null) && (localFileName.length() > 0)
                    && new File(activity.audioCacheService.getFilePath(localFileName)).exists();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            boolean changed = (Boolean)result;
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    } //CacheSyncTask
    /**
     * Running cache pass, if any; onStop cancels it and drops the reference.
     */
    private Audio584579.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 until onCreate resolves it through PodcastIdResolver. The share text falls back to the
     * name resolved from it.
     */
    int activityTitleResId = -1;
    /**
     * The pending ringtone, notification or alarm request (1, 2 or 3) and its track position are
     * held here across the permission dialogs and the system settings screen; -1 in both means
     * none.
     */
    private int requestCode = -1;
    private int requestTrackPosition = -1;
    private View trackInfoView;
    private static AndromoActivity.ParentActivityChecker parentActivityHelper = new AndromoActivity.ParentActivityChecker();
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    private String statusText;
    private Toast statusToast = null;
    /**
     * Tint for the active controls. applyToolbarColors replaces it, and inactiveTint is derived
     * from it there.
     */
    private int controlTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * True only while the audio service connection is live; onServiceDisconnected and onStop clear
     * it.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but has not connected yet, so onStart does not call
     * bindService a second time. onStop clears it after unbinding.
     */
    private boolean serviceStartRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * their handlers; shareAsAction places share on the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Phase of the time label blink; each BlinkTimer tick applies it and then flips it.
     */
    private boolean progressTextVisible = false;
    /**
     * Polls the service once per second. It reposts itself only while the service isPlaying, so
     * after a pause the loop ends at the next tick. A position of -1 from the service shows 0:00
     * in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if ((audioService == null) || (seekBar == null)) return;
            position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatMillis(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio584579.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };
    /**
     * Created on the thread that builds the activity. It posts dialog and UI work from the track
     * info callbacks, which may run on other threads.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first runs with both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once a playlist and a service are both present. onCreate sets it
     * to false, and the same two methods clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Contents of the track info dialog (id 2). They are saved in onSaveInstanceState so the
     * dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * into the saved state so the fetch can restart in onPrepareDialog.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch. Cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewStatus, and saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True when the playlist comes through the playlist manager (load or expand) instead of
     * straight from resources. It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * The activity's list. onServiceConnected may replace it with the service's own instance when
     * the two are the same, and the manager receiver replaces it after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner should be shown but the refresh menu item does not exist yet.
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps the refresh item, which also carries the progress spinner.
     */
    private boolean canRefresh;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    /**
     * On connect the activity adopts or feeds the service's playlist, syncs the controls, and runs
     * any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. get() can yield null, and the
            // following code checks audioService before use.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            // A paused service keeps a steady time label, so the blink started by
            // updateSeekBarState is stopped here.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressTextToggler != null) progressTextToggler.stop();
                }
            }
            // A service with an empty playlist gets this screen's list. A service already on the
            // same playlist is adopted, so the activity, the adapter and the service share one
            // instance and one current index. A service on a different non-empty list is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(true);
                } else if (playlist.isSame(serviceList)) {
                    // From here on the activity holds the service's object, so index changes made
                    // by the service show in this screen's list.
                    playlist = serviceList;
                    audioService.playerType = 0;
                    audioService.setActive(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }
                // A track requested by the launching intent wins over the plain autoplay of track
                // 0. Both flags are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The cache connection. On connect it selects the shared cache file and then loads and merges
     * this screen's own cache file into the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio584579_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheApi is dropped when the service goes away.
            cacheApi = null;
        }
    };
    /**
     * The runnable is executed repeatedly by BlinkTimer and toggles the current-time label between
     * visible and invisible. startCurrentTimeBlink starts it; pausing, loading a paused playlist
     * and onDestroy stop it.
     */
    private BlinkTimer progressTextToggler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressTextVisible ? View.VISIBLE : View.INVISIBLE);
                progressTextVisible = !progressTextVisible;
            }
        }
    });
    /**
     * Saves the scroll position, the player state and the current track into the activity's own
     * preferences each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", canRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resetInterstitial();
            PlaylistStatus status = Audio584579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return Audio584579.parentActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores it.
     * getRepeatMode reads the preference first, so this stored value is what later reads return.
     * commit writes synchronously, and a null or empty notice shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String notice) {
        if (audioService != null) audioService.setRepeatMode(repeat_mode);
        if (playlist != null) playlist.repeatMode = repeat_mode;
        updateRepeatIndicator(repeat_mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }
        if ((notice != null) && (notice.length() > 0)) showToast(notice);
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list, updates the
     * indicator and stores the mode. The service list gets its own shuffle only when the
     * activity's shuffled order cannot be copied.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String notice) {
        boolean shuffled = false;
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's shuffled order is copied when the service's list is empty or has
                // as many items. For example, 10 shuffled items against a service list of 10 are
                // copied; against 12 items the service shuffles on its own.
                if ((playlist != null) && (playlist != null) && (playlist.shuffledItems != null)) {
                    if ((servicePlaylist.items == null) ||
                            (servicePlaylist.items.size() == 0) ||
                            (playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        shuffled = true;
                    }
                }
                if (! shuffled) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle_mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }
        if ((notice != null) && (notice.length() > 0)) showToast(notice);
    }

    /**
     * SHUFFLE keeps the current drawable tinted with controlTint; SEQUENTIAL uses inactiveTint.
     * shuffleMode must not be null, because a switch on a null enum throws NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    color = controlTint;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is tinted with inactiveTint; ONE_TRACK and ALL_TRACKS with controlTint. repeatMode must
     * not be null.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no swatch color, and the theme's toolbar color is used instead. If the theme
     * attribute is missing (0), controlTint keeps its previous value. controlTint is set first
     * because inactiveTint is derived from it.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor != -1) {
            controlTint = titleColor;
        } else {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        inactiveTint = controlTint;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // inactiveTint comes from the toolbar theme combined with controlTint. Without a theme
            // attribute it stays equal to controlTint, so the shuffle and repeat indicators start
            // in the active color.
            inactiveTint = ThemeUtils.getToolbarTint(ThemeUtils.getThemedContext(this, theme), controlTint);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(controlTint);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(controlTint);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(controlTint);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml null
     * any non-null uri counts as new, and a uri equal to lastBadHtml does not.
     */
    private boolean isNewStatus(String url) {
        return (url != null) && (! url.equals(lastBadHtml));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings the seek bar, the time labels, the title and the play and pause buttons in line with
     * the service. When the service plays this playlist they follow it; otherwise they are reset
     * to the "no track" placeholder with a blinking zero time.
     */
    private void updateSeekBarState() {
        // Always looked up again, because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when nothing useful is shown, meaning the
                    // title view is not cached, statusText is null, or the placeholder is shown.
                    // An error or now-playing text set earlier stays in place.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.trackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(FormatUtils.formatMillis(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The poll starts only for a playing service. Paused or stopped playback shows
                    // the position read once above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags seek, and only while
                // the service still plays this playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatMillis(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // In this branch no service is playing this playlist, so the seek bar is disabled
                // and every control shows the empty state. recyclerView is not null-checked before
                // the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "audio_event"; the lower-casing of the literal "Audio" gives the "audio" part.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Installs the playlist into the list, scrolls back to the saved position, and may start
     * autoplay. The adapter is created on the first call and afterwards only given the new
     * playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, Audio584579.this, Audio584579.this, playlist, null, R.layout.audio_list_row_audio584579));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                boolean samePlaylist;
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist, so returning to a screen does not restart what is already
                // playing here. For example, with the service paused on this same playlist and
                // autoPlayTrack 4, nothing plays, and autoPlayTrack is still reset to -1.
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a requested track nothing happens unless autoPlayPending is set,
                    // which leads to the same stopped-or-paused check for track 0.
                    if (! autoPlayPending) return;
                    samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    // hands the freshly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new list. A service with no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // When the service already holds equal contents, only the player state is copied.
                // A service playing a different playlist (not isSame) is left untouched by the
                // return.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSame(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. For example, if the current item is at position
                    // 5 in the new list, the new list's index becomes 5; -1 leaves the new list's
                    // own index.
                    if ((index == -1) || (! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, so that saveListPosition
                // later stores the state the service actually had.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A backgroundColor of -1 means there is no swatch, and the control bar keeps its layout
     * color. The title color is still applied, which falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio584579_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main, since it is used without a null check here and
        // elsewhere.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityTitleResId == -1) activityTitleResId = PodcastIdResolver.getId(this, "com.belbedex.Misharyrashidalafasy.Audio584579");
        boolean hasTrackInfo = false;
        // statusText is restored before any receiver runs, so the comparisons with the no_track
        // placeholder see the previous title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (gettingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            canRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is busy, no new load is started and the result arrives through
        // PlaylistManagerReceiver. On a fresh start the expandable flags are computed here,
        // because there is no saved state to read them from.
        if (Audio584579_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio584579_track_types, R.array.Audio584579_track_files);
                canRefresh = playlistIsExpandable;
            }
            if (Audio584579_PlaylistManager.isExpanding(this)) showProgressMenuItem();
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio584579_track_types, R.array.Audio584579_track_files);
            if (playlistIsExpandable) {
                canRefresh = true;
                // A max age of 0 instead of one day is passed when track info was showing or being
                // fetched before recreation.
                startPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the saved modes, and installed straight away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.dataPath = "Audio584579/playlist_0";
                builder = builder.fromResources(this, R.array.Audio584579_track_files,
                        R.array.Audio584579_track_titles, R.array.Audio584579_track_descriptions, R.array.Audio584579_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.detailActivityClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Theme-based colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the current index (0
     * without a playlist). Prev and next go through the service only when it plays this playlist;
     * otherwise they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Shuffle toggles between two states. Repeat cycles OFF, then ONE_TRACK, then
            // ALL_TRACKS, then back to OFF, and each step shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState and the
     * receivers' placeholder checks read it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Compares playlists with isSame, not by object identity, so a reloaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isActive is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaying = (isActive && isPlayingCurrentPlaylist());
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true for handled items. The shuffle items and a repeat item selected with no
     * playlist leave consumed false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (itemId == R.id.refresh) {
            saveListPosition();
            startPlaylistExpand();
            analyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (itemId == R.id.share) {
            // The share text is built in order of preference: the service's current title plus its
            // url when shown, then the playlist's current item, then the screen's name. An empty
            // or placeholder title contributes nothing.
            String shareText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.trackTitle();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (! trackTitle.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem media = audioService.getCurrentItem();
                if ((media != null) && media.isUrlShown()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += media.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // buildShareText wraps its result in listening_to, so this branch yields a
                // non-empty string.
                shareText = buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, PodcastIdResolver.resolveName(this, activityTitleResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            consumed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
        }
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, plus the uri when the item
     * shows it. For example, title "Intro", artist "Band", no album and no year give "Intro
     * (Band)". An item without a title falls back to its uri.
     */
    private String buildShareText(AudioItem playlistItem) {
        String itemText = "";
        if (playlistItem != null) {
            String itemTitle = playlistItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String suffix = " (";
                    if (hasArtist) {
                        suffix += artist;
                        if (hasAlbum) suffix += ", " + album;
                        if (hasYear) suffix += ", " + year;
                    } else if (hasAlbum) {
                        suffix += album;
                        if (hasYear) suffix += ", " + year;
                    } else if (hasYear) {
                        suffix += year;
                    }
                    suffix += ")";
                    itemTitle += suffix;
                }
                itemText = itemTitle;
                if (playlistItem.isUrlShown()) {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += playlistItem.uri;
                }
            } else if ((playlistItem.uri != null) && (playlistItem.uri.length() > 0)) {
                itemText = playlistItem.uri;
            }
        }
        // The text is wrapped in listening_to even when it is empty, for a null item or one with
        // no title and no uri.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's, then the service's, and then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Returns null only when the preferences object is null, since a missing key defaults to
        // OFF, so the fallbacks are reached only in that case. A stored name that is not a
        // RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode for shuffle, with SEQUENTIAL as the stored default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Inflates the menu, decides how share is shown, and keeps refresh only when canRefresh. A
     * spinner requested before the menu existed is shown now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (canRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showProgressMenuItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Does nothing until the time view has been found. The label is made visible at once so that
     * the blink starts from a shown state.
     */
    private void startCurrentTimeBlink() {
        if (progressTextToggler != null) {
            if (currentTimeView != null) {
                progressTextToggler.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Taps on list rows land here; a negative position is ignored.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, hands the playlist to the service and starts playback at that
     * position. The item is read through the adapter, and a null item returns after
     * setCurrentIndex without contacting the service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind, and
            // serviceStartRequested keeps onStart from binding again. When it is bound, the seek
            // bar is synced straight away.
            if (! serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * The same listener serves both buttons, and it tells them apart by the button constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the pending request and asks the user to grant write-settings on the system screen,
     * started with request code 50. onActivityResult then continues with the storage permission.
     * Cancel, or the negative button, clears the pending request.
     */
    private void requestWriteSettingsFor(final int requestCode, final int position) {
        this.requestCode = requestCode;
        this.requestTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belbedex.Misharyrashidalafasy"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio584579.this.requestCode = -1;
                        Audio584579.this.requestTrackPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio584579.this.requestCode = -1;
                Audio584579.this.requestTrackPosition = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * position carries the track position from the context menu and is passed on as setAsSound's
     * position. requestCode 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void requestStoragePermissionFor(int requestCode, int position) {
        this.requestCode = requestCode;
        this.requestTrackPosition = position;
        // There are three paths: permission already granted means the sound is set at once; a
        // needed rationale shows a dialog before the system request; otherwise the system request
        // is made directly. The request code 1, 2 or 3 comes back in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio584579.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio584579.this.requestCode);
                                break;
                            }
                            default: {
                                Audio584579.this.requestCode = -1;
                                Audio584579.this.requestTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio584579.this.requestCode = -1;
                        Audio584579.this.requestTrackPosition = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // The result of the request goes to onRequestPermissionsResult, which reads the
                // position from requestTrackPosition.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The pending request is finished, so both fields go back to -1.
            this.requestCode = -1;
            this.requestTrackPosition = -1;
        }
    }

    /**
     * Uses the position stored before the request, because the callback carries only the request
     * code. The pending fields are cleared whatever the outcome, including for codes that are
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.requestTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.requestTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.requestTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } //switch
        this.requestCode = -1;
        this.requestTrackPosition = -1;
    }

    /**
     * Code 50 is the write-settings screen. The flow continues only if the permission is now
     * granted and a request is still pending; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((this.requestCode != -1) && (this.requestTrackPosition != -1)) {
                        requestStoragePermissionFor(this.requestCode, this.requestTrackPosition);
                    }
                } else {
                    this.requestCode = -1;
                    this.requestTrackPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry's group id encodes its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track position, and onContextItemSelected reads both
     * back. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = null;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasTelephony is true.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and, for ringtones only, telephony. It then sends SetRingtoneService the item,
     * the playlist folder and the sound type, and the result comes back as a local broadcast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * caller passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
            }
        }
        return typeName;
    }

    /**
     * The menu item id is the track position, and -1 is passed to super. The group id selects the
     * action, and any group not listed also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Showing dialog 3 runs onPrepareDialog, which starts the info fetch for
            // gettingTrackItem.
            case 6: {
                AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
                if (item != null) {
                    gettingTrackItem = item;
                    showDialog(3);
                }
                break;
            }
            // Groups 1 to 3 first obtain write-settings if needed, then storage permission, and
            // finally call setAsSound with the matching type.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, position);
                    } else {
                        requestWriteSettingsFor(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, position);
                    } else {
                        requestWriteSettingsFor(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, position);
                    } else {
                        requestWriteSettingsFor(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            shareText = buildShareText(item);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, PodcastIdResolver.resolveName(this, activityTitleResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            // Groups 14 and 15 play the track, the same as tapping the row.
            case 14:
            case 15: {
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Download-then-play for remote non-live items. A play PendingIntent with the index,
            // the playlist id, the manager prefix, the title and a playlist-load PendingIntent is
            // handed to the cache service to run once the download finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isRemote() && (! item.type.isLiveStream())) {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // because the platform treats PendingIntents that differ only in extras as
                        // the same one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlistRef = playlist;
                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_MANAGER_PREFIX", Audio584579_PlaylistManager.getPackagePrefix());
                        if ((trackTitle != null) && (! trackTitle.isEmpty())) {
                            playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio584579_PlaylistManager.createLoadIntent(this, "Audio584579_playlist.json");
                        int playlistLoadRequestCode = RequestCodeGenerator.next();
                        PendingIntent playlistLoadPending = PendingIntent.getService(this, playlistLoadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Groups 16 and 17 pause or stop the service only when the selected row is the current
            // track of the playlist the service is playing; any other row is ignored.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
                        boolean trackIsPlaying = playlistIsPlaying && playlist.isCurrentIndex(position);
                        if (trackIsPlaying) {
                            audioService.playerType = 0;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
                        boolean trackIsPlaying = playlistIsPlaying && playlist.isCurrentIndex(position);
                        if (trackIsPlaying) {
                            audioService.playerType = 0;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Rewind: the current track seeks to 0 and its saved progress is reset. For any other
            // track only the saved progress is reset, and only when the cache service is bound.
            // The list is redrawn when either happened.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean rewound = false;
                        boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
                        boolean trackIsPlaying = playlistIsPlaying && playlist.isCurrentIndex(position);
                        if (trackIsPlaying) {
                            audioService.playerType = 0;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Download without autoplay for remote non-live items, through the bound cache service
            // or, when it is not bound, a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isRemote() && (! item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", item.uri);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Deletes the cached file, through the bound cache service or, when it is not bound, a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        } //switch
        // Every listed group reports the item as handled, even when its inner checks skipped the
        // action.
        return true;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info is
     * fetched. Managed dialogs are built once and then reused, so onPrepareDialog fills them in
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both close paths clear showingTrackInfo, so later saves no longer record the dialog
            // as open.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener);
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // builds it fresh and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        } //switch
        return dialog;
    }

    /**
     * For dialog 2, the fields are filled from the trackInfo strings and each empty section's
     * heading, line and text are hidden. For dialog 3, the fetch for gettingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text is laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { //progress
            // The fetch kind depends on the item: live streams use StreamInfoTask, asset files
            // AssetInfoTask and other items RemoteInfoTask. Each reports to showTrackInfo through
            // a handler that captured the item.
            AudioItem media = gettingTrackItem;
            if (media != null) {
                if (media.type.isLiveStream()) {
                    // When isNewStatus is false (the uri equals lastBadHtml), no stream query is
                    // made and the dialog shows the item's own data with an empty result.
                    if (isNewStatus(media.uri)) {
                        gettingTrackItem = media;
                        // init stores the item in the anonymous handler and returns it, so the
                        // callback can reach the item without a final local.
                        TrackInfoHandler trackInfoHandler = new TrackInfoHandler() {
                            AudioItem item;
                            @Override
                            public void onTrackInfoReceived(String uri, DownloadResult info) {
                                showTrackInfo(item, info);
                            }
                            TrackInfoHandler init(AudioItem item) {
                                this.item = item;
                                return this;
                            }
                        }.init(media);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoHandler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{media.uri});
                    } else {
                        showTrackInfo(media, DownloadResult.empty());
                    }
                } else {
                    gettingTrackItem = media;
                    TrackInfoHandler trackInfoHandler = new TrackInfoHandler() {
                        AudioItem item;
                        @Override
                        public void onTrackInfoReceived(String uri, DownloadResult info) {
                            showTrackInfo(item, info);
                        }
                        TrackInfoHandler init(AudioItem item) {
                            this.item = item;
                            return this;
                        }
                    }.init(media);
                    if (media.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = media.uri;
                            // playlist is read without a null check here. The folder is prefixed
                            // when set, so folder "audio" and uri "t1.mp3" open "audio/t1.mp3"
                            // from the assets.
                            String audioFolder = playlist.folder;
                            if ((audioFolder != null) && (! "".equals(audioFolder))) {
                                filename = audioFolder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            // The dialog is removed in a posted runnable, not during
                            // onPrepareDialog itself.
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{media.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed in
                // a posted runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
     * shown; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        if (progressTextToggler != null) progressTextToggler.stop();
        super.onDestroy();
    }

    /**
     * May be called from a task callback off the main thread. The fetch state is cleared at once,
     * and the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String lineSeparator = System.getProperty("line.separator");
                // A real result appends its description to the title and builds five stream lines
                // (online status, current and unique listeners, peak, maximum, bitrate) joined by
                // the line separator. A null result or the DownloadResult.empty() object gives
                // just the title.
                if ((result != null) && (result != DownloadResult.empty())) {
                    trackInfoTitle = (result.getDescription().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getDescription() : item.title;
                    trackInfoShoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStatus(item.uri);
            }
        });
    }

    /**
     * Reads the default play mode, binds the audio service if no bind is live or pending,
     * registers each receiver once, and then syncs the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        if ((! serviceBound) && (! serviceStartRequested)) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field to null, so one receiver of each kind is active between onStart and
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service connects as well; with audioService still null it shows the
        // empty state.
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters all three receivers, drops the cached views and hides the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && (! Audio584579_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStartRequested is cleared together with the binding, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached from this layout are dropped; setTrackTitle and updateSeekBarState look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        hideProgressMenuItem();
    }

    /**
     * One Toast instance is reused, so quick repeated taps replace its text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.action.LOAD", null, this, Audio584579_PlaylistManager.class);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME", "Audio584579_playlist.json");
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with an expander built from the data path, the modes
     * and this class name, and passes the four resource array ids and the file name as extras.
     * SAVE_AFTER_EXPANDING asks the manager to write the result, and the spinner shows until
     * PLAYLIST_EXPANDED or an expanding error.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584579_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.dataPath = "Audio584579/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.detailActivityClass = this.getClass().getName();
        Audio584579_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584579_track_files);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584579_track_titles);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584579_track_descriptions);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584579_track_types);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME", "Audio584579_playlist.json");
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showProgressMenuItem();
    }

    /**
     * The playlist is handed over through setCurrentPlaylist rather than as an intent extra, so it
     * is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.Audio584579.PlaylistManager.action.SAVE", null, this, Audio584579_PlaylistManager.class);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME", "Audio584579_playlist.json");
        Audio584579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file holds the repeat and shuffle modes, kept apart from the activity's
     * getPreferences file that stores the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.belbedex.Misharyrashidalafasy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String sRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sRepeatMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String sShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sShuffleMode);
        }
        return mode;
    }

    /**
     * Scrolls to the stored first visible item, or to 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int newPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(newPosition);
        }
    }

    /**
     * Stores the first fully visible row, which is 0 when none is fully visible or the list is
     * empty, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newPosition == RecyclerView.NO_POSITION) newPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showProgressMenuItem() {
        // without a menu item yet, remember to show the progress once the menu is created
        progressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void hideProgressMenuItem() {
        // progressPending is cleared even with no menu item, so a later menu build does not show
        // the spinner.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

}
