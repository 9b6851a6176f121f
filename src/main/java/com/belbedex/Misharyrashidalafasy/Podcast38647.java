/*
 * Activity that lists the episodes of one podcast playlist in a RecyclerView and drives playback,
 * downloads, track info and ringtone setting for them. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast38647_PlaylistManager, a service reached by
 * intents, to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which merges it with what AudioService is playing and refreshes the
 * list. onStart binds AudioService and AudioCacheService and registers four local receivers, and
 * onStop saves the playlist, cancels the CacheSyncTask, unbinds both services and unregisters the
 * receivers, so the service fields are usable only between those two calls. After each service
 * connection or cache load a CacheSyncTask reconciles cache entries with files on disk and with
 * the playing track. Per-row actions go through the context menu, whose item id carries the track
 * index and whose group id names the action.
 */
package com.belbedex.Misharyrashidalafasy;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter listener interfaces let EpisodeListAdapter call back into the activity; refreshList
 * hands the activity itself to the adapter, which is how openEpisode and onCreateItemContextMenu
 * get invoked for a tapped or long-pressed row.
 */
public class Podcast38647 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ContextMenuListener,
        EpisodeListAdapter.AdapterCacheListener,
        EpisodeListAdapter.AdapterSelectionListener {
    // Member data
    private Playlist playlist;
    /**
     * Set from Playlist.isExpandable in onCreate. When true the playlist comes from the playlist
     * manager (load, then expand on failure) and is saved in onStop and rechecked in onRestart;
     * when false it is built in place from resource arrays. Saved under "PlaylistIsExpandable" so
     * a recreated activity keeps the same path while a load is still running.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when set, the audio connection callback and refreshList start
     * playback at track 0 and then clear it so the start happens only once.
     */
    private boolean playFromStartPending = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy, so nearly every use is
     * guarded by a null check; it may also be null after connection if the binder's reference
     * returned null.
     */
    private AudioService audioService;
    /**
     * Live only between the cache connection callback and onStop, which nulls it after unbinding;
     * without it, download, delete and cancel actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheState;
    /**
     * The most recently started CacheSyncTask; onStop cancels it so a sync does not outlive the
     * bindings whose services it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created in the constructor so they already exist when onStart and startPlaybackAt pass them
     * to bindService and onStop passes them to unbindService.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null and onStop unregisters and nulls it, so a repeated onStart never registers
     * twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the refresh menu action should stay in the options menu; onCreateOptionsMenu
     * removes the item otherwise. Saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
     * refresh was removed; startProgress uses its null state to decide whether to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgress ran before the refresh item existed; onCreateOptionsMenu then expands
     * the action view and clears it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private TextView titleView;
    /**
     * Last text passed to setStatusText, restored and reapplied in onCreate so an error message
     * survives recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility the blinker applies on its next tick; it toggles after each application.
     */
    private boolean currentTimeVisible;
    /**
     * Created with the constructing thread's looper; showTrackInfo and the asset error path post
     * to it so dialog and toast work runs on that thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker;
    /**
     * Self-rescheduling seek bar refresher built in the constructor.
     */
    private Runnable progressUpdater;
    private int cachedSeekPosition;
    private int lastSeekPosition;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayMode preferredPlayer = PlayMode.STREAM;
    /**
     * serviceBinding is true from the bind request until onStop; serviceBound is true once
     * connected. onStart binds only when both are false, so a bind that is still pending is not
     * issued twice.
     */
    private boolean serviceBinding;
    private boolean serviceBound = false;
    /**
     * Same pairing as serviceBinding and serviceBound, for AudioCacheService.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * These flags gate the share, ringtone, notification and alarm actions in the context menu and
     * in onContextItemSelected; all start false.
     */
    private boolean shareEnabled = false;
    private boolean shareOption = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission dialog, the system permission request or the write-settings screen; -1 in both
     * means nothing is pending, and every completion or cancellation path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start playing, taken from the "AutoPlayTrack" intent extra (default -1). Consumed
     * once by the audio connection callback or refreshList, whichever reaches it with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedConfig;
    /**
     * Last toolbar background colour reported by onToolbarSwatchReady; a -1 report leaves it
     * unchanged.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track info dialog (id 2) should be showing; set by showTrackInfo, cleared by the
     * dialog's OK button and cancel listener, and saved so onPrepareDialog refills a restored
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until the dialog is first created.
     */
    private View trackInfoView;
    /**
     * Text shown in dialog 2. showTrackInfo fills title, trackInfoShoutcast and description and
     * sets artist, album and year to empty strings; each is saved and restored under its own
     * "TrackInfo..." key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. Saved as the
     * "GettingTrackInfo" parcelable so a recreated activity restarts the fetch; showTrackInfo, the
     * cancel listener and onDestroy clear it.
     */
    AudioItem pendingAudioItem;
    /**
     * The info task currently running for pendingAudioItem, kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as already tried; for live streams the info fetch
     * is then skipped and the dialog shown with an empty result. Saved and restored under
     * "LastBad7Html"; volatile because it is read from callbacks as well as lifecycle methods.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by setRepeatMode so each repeat-mode message updates the same instance
     * rather than creating a new one per tap.
     */
    private Toast toast = null;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Static and never assigned in this class, so it keeps its default of false;
     * onCreateItemContextMenu offers the download entries only when it is true.
     */
    private static boolean downloadOptionsEnabled;

    // Public properties and constants
    int titleStringId = -1;

    // Constructor
    public Podcast38647() {
        // The constructor sets up the connections and runnables before any lifecycle call, because
        // onStart, onStop and startPlaybackAt use them without null checks.
        titleStringId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        toast = null;
        cachedSeekPosition = -536870913;
        lastSeekPosition = -536870913;
        preferredPlayer = PlayMode.STREAM;

        // Connection to AudioService; on connect it decides whether the activity adopts the
        // service's playlist or hands its own over, then syncs cache state and runs any pending
        // auto-play.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is expected to be this app's ServiceBinder; its serviceReference may
                // yield null, which the following check handles by skipping all playlist work.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                // If onCreate has not produced a playlist yet, nothing is merged here;
                // PlaylistManagerReceiver and refreshList deal with the service once the playlist
                // arrives.
                if(playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service holding a non-empty playlist keeps it unless it is the same
                    // playlist as ours; a different playlist is left playing untouched. An empty
                    // or missing one receives ours.
                    if(audioPlaylist != null && audioPlaylist.size() != 0) {
                        // If the service already has our playlist, take over its state.
                        if(playlist.isSame(audioPlaylist)) {
                            // Replacing our instance with the service's makes both refer to one
                            // object, so the current index and player state the service updates
                            // are what the list shows.
                            playlist = audioPlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        // Make the service connect up with the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    // Sync the cache status of the playlist items.
                    cacheTask = Podcast38647.this.new CacheSyncTask();
                    if(cacheTask != null) {
                        cacheTask.execute();
                    }

                    // A requested auto-play track wins over playFromStartPending. Both are cleared
                    // so playback starts only once.
                    if (autoPlayTrack >= 0) {
                        startPlaybackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFromStartPending = false;
                    } else if(playFromStartPending) {
                        startPlaybackAt(0);
                        playFromStartPending = false;
                    }
                }
                // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that
                // the service's playlist is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is reset; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        // Connection to AudioCacheService; on connect it loads the cache files, hands the service
        // to the list adapter and starts a sync.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                // Selects the shared cache file and merges this podcast's own cache file into it;
                // AudioCacheServiceReceiver reacts to a LOADED broadcast naming either file by
                // syncing again.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast38647_cache.dat");
                // Reactivates the audio service only when it is already playing this playlist.
                if(audioService != null && playlist != null) {
                    if(playlist.isSame(audioService.getPlaylist())) {
                        audioService.setActive(true);
                    }
                }
                // Gives the adapter the cache service so rows can reflect download and progress
                // state.
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheService(cacheService);
                }
                // A new task replaces the field without cancelling any earlier one; the earlier
                // task still finishes and may refresh the list on its own.
                cacheTask = Podcast38647.this.new CacheSyncTask();
                if(cacheTask != null) {
                    cacheTask.execute();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Clears the flag and detaches the adapter from the service, but cacheService
                // itself is nulled only in onStop.
                cacheBound = false;
                cacheState = null;
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheService(null);
                }
            }
        };

        // Each tick flips the current-time view between visible and invisible;
        // currentTimeVisible holds the state to apply next.
        blinker = new BlinkTimer(new Runnable() {
            public final void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(currentTimeVisible? View.VISIBLE : View.INVISIBLE);
                    currentTimeVisible = !currentTimeVisible;
                }
            }
        });

        // Create a Runnable to update the playback progress every second
        progressUpdater = new Runnable() {
            // Pushes the service position into the seek bar and the time label, then reposts
            // itself after one second while the service is playing; once playback stops or onStop
            // nulls seekBar the chain ends until something posts it again.
            public final void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int seekPosition = audioService.getCurrentPosition();
                        // getCurrentPosition returns -1 when there is no position; the seek bar
                        // still receives that value but the label shows "0:00" instead of a
                        // formatted time.
                        if(seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            if(currentTimeView == null) {
                                // The time label is looked up lazily because it may not be in the
                                // layout when the runnable first runs.
                                currentTimeView = findViewById(R.id.time_current);
                            }
                            if(currentTimeView != null) {
                                currentTimeView.setText(FormatUtils.formatMillis(seekPosition));
                            }
                        } else {
                            seekBar.setProgress(seekPosition);
                            if(currentTimeView == null) {
                                currentTimeView = findViewById(R.id.time_current);
                            }
                            if(currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }
                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                }
            }
        };
    }

    // Helper to build a play intent with the specified player type.
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Build the intent.
        Intent intent = Podcast38647.buildPlayIntent(context, playlist, trackIndex, title);

        // The caller passes a fresh request code for each PendingIntent; because extras do not
        // distinguish PendingIntents, reusing a code with flags 0 would return an existing one
        // carrying another track's extras.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // Helper to build a play intent
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // trackIndex is the track to start. PLAYLIST_ID is added only for a non-null
        // playlist, and TITLE only when it is non-empty.
        final Intent intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, context, AudioService.class);
        // The PLAY intent targets AudioService directly and carries everything the service needs
        // to rebuild playback without this activity: track index, player type, playlist id and the
        // playlist manager prefix.
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast38647_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TITLE", title);
        }

        // The nested PendingIntent fires the playlist manager's load action on
        // "Podcast38647_playlist.json", the file savePlaylist writes, and gets its own request
        // code so it is not merged with other load PendingIntents.
        final Intent loadIntent = Podcast38647_PlaylistManager.createLoadIntent(context, "Podcast38647_playlist.json");
        final int loadRequestCode =  RequestCodeGenerator.next();
        final PendingIntent pendingLoadIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" with only the parts that are present, then wraps it
     * in R.string.listening_to. Example: title "Ep 1", artist "A", album "B", no date, uri "u"
     * gives "Ep 1 (A, B) u". Without a title it falls back to the uri alone, and a null item
     * yields the template filled with "".
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                shareText = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only if at least one of artist, album or date is
                // present; the first part present goes in without a leading comma and each later
                // one is preceded by ", ".
                if(hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if(hasArtist) {
                        shareText += artist;
                        if(hasAlbum) {
                            shareText += ", " + album;
                        }
                        if(hasYear) {
                            // The date string is parsed with DateParser and shown abbreviated in
                            // the device locale through DateUtils.formatDateTime.
                            Date date = DateParser.parse(year);
                            shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        shareText += album;
                        if(hasYear) {
                            Date date = DateParser.parse(year);
                            shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        Date date = DateParser.parse(year);
                        shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    shareText += ")";
                }

                // A single space separates the descriptive part from the uri.
                shareText = (shareText.length() > 0 ? shareText + " " : shareText) + audioItem.uri;
            } else {
                // No title: the uri alone is shared, and if it too is missing the template is
                // filled with an empty string.
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Second step of setting a ringtone, after write-settings access is known. The type and track
     * are stored first so the permission callbacks can finish the job; if storage permission is
     * already granted setRingtone runs at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE either an explanation dialog is shown first, when the
        // system says a rationale is due, or the permission is requested directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The dialog's OK requests the permission with the stored type as request code; any
            // other button or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast38647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The ringtone type doubles as the request code, so onRequestPermissionsResult can
                // map codes 1, 2 and 3 back to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the app's type codes to RingtoneManager types; a code outside 1..3 does nothing
            // but still clears the pending request.
            switch(ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis limits how old the saved playlist file may be when loading it. Callers pass
     * DateUtils.DAY_IN_MILLIS (one day) or 0. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.action.LOAD", null, this, Podcast38647_PlaylistManager.class);
        loadIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME", "Podcast38647_playlist.json");
        loadIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The load runs in the playlist manager service; PlaylistManagerReceiver handles
        // PLAYLIST_LOADED by adopting the playlist and PLAYLIST_NOT_LOADED by starting an
        // expansion.
        startService(loadIntent);
    }

    /**
     * Callback target of the info tasks. It clears the pending item and task first, so a later
     * save or cancel does not restart or cancel a finished fetch, then posts the dialog work to
     * the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        pendingAudioItem = null;
        trackInfoTask = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // Removes the progress dialog (id 3) so the next request creates and prepares
                    // it afresh.
                    Podcast38647.this.removeDialog(3);
                    String shoutcastData = "";
                    // A real result adds the stream's status, listener counts and bitrate as
                    // separate lines; DownloadResult.empty() or null shows only the item's own
                    // title.
                    if(downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty description from the result is appended to the title after a
                        // blank line; an empty one leaves just the title.
                        trackInfoTitle = downloadResult.getDescription().length() > 0? audioItem.title + newline + newline + downloadResult.getDescription(): audioItem.title;
                        String status = getString(downloadResult.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, downloadResult.bitrate);
                        shoutcastData = status + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastData;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 makes onPrepareDialog copy the trackInfo fields into the
                    // dialog view.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button constant;
        // the separate cancel listener covers back or outside-touch dismissal, which raises no
        // click.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new; with lastBadHtml null every non-null uri is new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for users who lack write-settings access: stores the pending request and, if the
     * user agrees, opens the system write-settings screen for this package with request code 50,
     * which onActivityResult resumes.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri scopes the settings screen to this app.
                                intent.setData(Uri.parse("package:com.belbedex.Misharyrashidalafasy"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Override methods
    @Override
    protected void setContentView() {
        // Set the layout for this activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A colour of -1 is ignored so the last known toolbar colour is kept.
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Request code 50 returns from the write-settings screen; access is checked again because
        // the user may leave without granting it. If granted, the storage-permission step
        // continues with the stored type and track; otherwise the pending request is dropped.
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every request code, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is trimmed to the current state: share and refresh are removed unless
        // their flags allow them.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With shareOption set the share item is forced onto the toolbar as an icon; otherwise it
        // is removed.
        if(shareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if an expansion began before the
        // menu existed, the deferred progress indicator is started now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu for its own additions.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            // goto_current_track is visible only when the service is playing this playlist and the
            // playlist has a current index.
            boolean playingMyPlaylist = playlist != null && audioService != null && playlist.isSame(audioService.getPlaylist());
            int currentTrack = playlist != null? playlist.getCurrentIndex() : -1;
            item.setVisible(playingMyPlaylist && currentTrack != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set by actions that count as playback for analytics.
        boolean trackEvent = false;

        // onCreateItemContextMenu stores the track index as the item id and the action as the
        // group id; an id of -1 means the item did not come from that menu and goes to the
        // superclass.
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm each go straight to the storage-permission
                    // step when write-settings access exists, and to the settings screen first
                    // otherwise.
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Builds a plain-text ACTION_SEND for the chosen track; a missing item or
                    // playlist shows an error toast instead.
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                // Falls back to the template filled with the podcast name resolved
                                // from titleStringId.
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, PodcastIdResolver.resolveName(this, titleStringId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info: storing the item and showing progress dialog 3 triggers
                    // onPrepareDialog, which starts the fetch.
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            // Only remote, non-live items can be downloaded; other items make
                            // these actions do nothing.
                            if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Add an intent that will get triggered when the download completes
                                // and launch the audio player.
                                final int requestCode = RequestCodeGenerator.next();
                                // The PendingIntent is fired when the download completes and
                                // starts playback of this track.
                                final PendingIntent pendingPlayerIntent = Podcast38647.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                                if (pendingPlayerIntent != null) {
                                    // Add intent to queue download
                                    if (cacheService != null) {
                                        // With the cache service bound the download is queued
                                        // directly; otherwise a DOWNLOAD intent carries the same
                                        // uri and autoplay data to AudioCacheService.
                                        cacheService.startDownload(audioItem.uri, false, true, pendingPlayerIntent);
                                    } else {
                                        final Intent serviceIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT", pendingPlayerIntent);
                                        this.startService(serviceIntent);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Download without playback: same bound-or-intent choice, with
                                // AUTOPLAY false and no PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    final Intent serviceIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if(playlist != null && cacheService != null) {
                        // Cancelling needs the bound service; with none bound the request is
                        // ignored.
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Stream
                    // Play
                    startPlaybackAt(trackIndex);
                    // Stream and play share one path; startPlaybackAt resumes from any saved
                    // position.
                    trackEvent = true;
                    break;
                case 16:
                    // Pause
                    if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; otherwise they are ignored.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop
                    if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Stop goes to the service through its stop action with the same guard as
                        // pause.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    // Rewind
                    boolean dirty = false;
                    // Rewind needs both the service and a playlist; without them nothing changes.
                    if(audioService == null || playlist == null) {
                        break;
                    }
                    boolean isCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if(isCurrent) {
                        // Reset the playing track
                        audioService.playerType = 2;
                        // For the playing track the service seeks to 0 and the saved progress is
                        // zeroed too, so a later startPlaybackAt sends SEEK_TO 0 instead of the
                        // old position.
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        dirty = true;
                    } else if(cacheService != null) {
                        // For any other track only the saved progress is reset, which needs the
                        // cache service.
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        dirty = true;
                    }
                    // The list is redrawn only if something was reset.
                    if(dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Clear cache
                    if(playlist != null) {
                    // Deletes the cached file directly when bound, otherwise through a DELETE
                    // intent; AudioCacheServiceReceiver shows a toast when the DELETED broadcast
                    // names a track of this playlist.
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    }
                    break;
                default:
                    // Unknown group ids go to the superclass.
                    return super.onContextItemSelected(item);
            }
            // Only playback-starting actions reach the analytics calls.
            if(trackEvent) {
                eventName();
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group id reports the item as consumed, even when a guard stopped the
        // action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            // Opens the episode screen for the current track, but only while the service plays
            // this playlist; otherwise execution falls through to the "no current track" toast.
            case R.id.goto_current_track:
                if(playlist != null && audioService != null) {
                    boolean playingMyPlaylist = playlist.isSame(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if(playingMyPlaylist && currentTrack != -1) {
                        // Go to the current playlist item
                        intent = new Intent(this, Podcast38647_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The playlist is published through the playlist manager's static setter
                        // before the episode activity starts; only the index travels in the
                        // intent.
                        Podcast38647_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same row when the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_off:
                // With no playlist the repeat items report unhandled so the superclass may process
                // them.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.share:
                // Prefers the service's current track: "listening to" its title (skipped when it
                // is empty or the no_track placeholder) followed by a space and the uri. Example:
                // title "T", uri "u" gives the template with "T" plus " u". Without a service
                // track the playlist's current item is used, and if that gives nothing the podcast
                // name.
                String shareText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.trackTitle();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if(playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, PodcastIdResolver.resolveName(this, titleStringId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                handled = false;
        }

        // Unhandled items, and items marked unhandled above, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch(id) {
            // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog so a later
                        // request builds a fresh one; with no task running the cancel does nothing
                        // else.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog
                // can fill it and onSaveInstanceState can read its scroll position.
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called before each showing of a managed dialog, including ones restored after
        // recreation, so both dialogs rebuild their content from fields rather than from the
        // dialog itself.
        switch(id) {
            case 2:
                // Each section (artist, album, year, trackInfoShoutcast, description) has a
                // heading, a divider and a text view; all three are VISIBLE when the field is
                // non-empty and GONE otherwise, and every view is null-checked in case the layout
                // lacks it.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll the scrollview back to where the user left off.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been set and laid out; scrolling at once could be clamped to
                                // the old content height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch that fits the item: StreamInfoTask for live streams,
                // AssetInfoTask for bundled assets, RemoteInfoTask otherwise. Each callback leads
                // to showTrackInfo, which closes this dialog and opens dialog 2.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live-stream uri equal to lastBadHtml skips the network fetch and shows
                        // the dialog with an empty result.
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            TrackInfoHandler callback = new TrackInfoHandler() {
                                public final void onTrackInfoReceived(String uri, DownloadResult downloadResult) {
                                    showTrackInfo(audioItem, downloadResult);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            // The task is stored so the cancel listener and onDestroy can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoHandler callback = new TrackInfoHandler() {
                            public final void onTrackInfoReceived(String uri, DownloadResult downloadResult) {
                                showTrackInfo(audioItem, downloadResult);
                            }
                        };
                        if(audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filePath = audioItem.uri;
                                // A restored dialog can be prepared before the playlist has loaded.
                                String folderName = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder; with folder
                                // "f" and uri "a.mp3" the path is "f/a.mp3", and a null or empty
                                // folder leaves the uri unchanged.
                                if(folderName != null && !"".equals(folderName)) {
                                    filePath = folderName + "/" + filePath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch(IOException e) {
                                e.printStackTrace();
                                // On a failed asset open the pending state is cleared and the
                                // error toast and dialog removal are posted rather than run inside
                                // dialog preparation.
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            Toast.makeText(Podcast38647.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example a progress dialog restored without one: show
                    // the error and remove the dialog.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                Toast.makeText(Podcast38647.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running; onCreate uses its presence to
        // set trackInfoPending.
        if(pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can be read only while the dialog view exists; otherwise the last
        // stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four receivers register through this local manager, so only broadcasts sent within
        // this app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38647_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was running before recreation; it affects the max age
        // passed to loadPlaylist.
        boolean trackInfoPending = false;

        // The podcast's title resource id, used for fallback share text.
        if(titleStringId == -1) {
            titleStringId = PodcastIdResolver.getId(this, "com.belbedex.Misharyrashidalafasy.Podcast38647");
        }

        Intent intent = getIntent();
        // Restores the track info dialog state, status text and refresh/progress flags saved by
        // onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the restored status text to the title view.
            if(statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if(intent != null) {
            // An absent extra yields -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playFromStartPending starts false on every creation.
        playFromStartPending = false;

        // When the playlist manager is idle, the playlist is either requested from it or built
        // here; when it is busy, its running work will broadcast the result.
        if(!Podcast38647_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38647_track_types, R.array.Podcast38647_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
            }
            // A showing or pending track info dialog makes the load pass 0 instead of
            // DAY_IN_MILLIS as the max age.
            if(playlistExpandable) {
                // Load playlist without expanding it, if the cache has not expired.
                loadPlaylist(showingTrackInfo || trackInfoPending? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the track resource arrays
                // with manual expansion and repeat off, then shown at once.
                expander.dataPath = "Podcast38647/podcast_playlist_1";
                expander = expander.fromResources(this,
                        R.array.Podcast38647_track_files,
                        R.array.Podcast38647_track_titles,
                        R.array.Podcast38647_track_descriptions,
                        R.array.Podcast38647_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClass = "com.belbedex.Misharyrashidalafasy.Podcast38647_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Already loading: flags are recomputed only on a fresh start because recreation
            // restored them, and the progress indicator starts if an expansion is running.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38647_track_types, R.array.Podcast38647_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Podcast38647_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Set volume control stream so hardware volume buttons will always work against
        // the music stream and not the ring stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Rotation is recorded only when a default display exists.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get shared preference values
        preferredPlayer = PodcastPreferences.getDefaultPlayMode(this);
        // Binds AudioService once per start; the START action and player type extra go to the
        // service with the bind.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service.
            final Intent audioIntent = new Intent(
                    "com.belbedex.Misharyrashidalafasy.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start up the cache service.
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheBinding = true;
            final Intent cacheIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT together with BIND_AUTO_CREATE creates the service if needed while
            // bound.
            this.bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // Already bound: the cache files are reselected and merged again instead of rebinding.
            if(cacheBound && cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast38647_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
            // Each filter also declares the default category, so broadcasts that carry it still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Cache broadcasts drive list refreshes, delete toasts, post-load syncs and error
            // toasts.
            cacheReceiver = Podcast38647.this.new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Playback broadcasts update the list, seek bar, time label and status text while this
        // playlist is playing.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = Podcast38647.this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Outcomes of SetRingtoneService started by setRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belbedex.Misharyrashidalafasy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = Podcast38647.this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = Podcast38647.this.new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the current track are saved at each pause.
        saveListPosition();
        retainedConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; the next onPause clears it.
        retainedConfig = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if it is expandable.
        if(playlistExpandable && !Podcast38647_PlaylistManager.isSaving(this)) {
            // Saved only when the manager is not already saving, so two saves of the same file do
            // not overlap.
            savePlaylist();
        }
        // The sync is cancelled before the services it reads are released.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter is detached from the cache service before it is released.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheService(null);
        }
        // Save the cache
        AudioCacheService.saveCache(this, cacheService);
        // The cache is saved through the static helper before unbinding; cacheService is nulled
        // only afterwards.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        // Receivers are unregistered and nulled so onStart can register fresh ones.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views ends the progress updater chain and forces fresh lookups after
        // restart.
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a stopped activity does not start the indicator later.
        stopProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1..3 are the ringtone types set by requestRingtonePermission; the ringtone
        // is set only if the first result is a grant, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists rely on the manager's saved state. EXPANDED starts
        // expandPlaylist; SAVED reloads the saved file if it is at most one day old.
        if(playlistExpandable) {
            AdHelper.resetInterstitial();

            // Check the state of the playlist manager.
            PlaylistStatus status = Podcast38647_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it has not expired.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Event methods
    @Override
    public void onClick(View v) {
        if(v != null) {
            final int id = v.getId();

            // Play hands the current playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 2);
                    startService(audioIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the local playlist index moves and the list is redrawn, and with no
                // playlist an error toast appears.
                if(isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step; with no playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Non-event methods

    // Helper to set the repeat mode on playlist, audio service and persisted prefs.
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The new mode goes to the service, the playlist and shared preferences, so playback, the
        // list and later sessions agree.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // Stored as the enum name under "REPEAT_MODE"; commit writes synchronously before the
        // toast is shown.
        SharedPreferences preferences = getSharedPreferences("com.belbedex.Misharyrashidalafasy.SoundBoardActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Update repeat indicator messages
        if(message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A null or empty message, as from the options menu, skips the toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Helper to set the status text display.
    private void setStatusText(String title) {
        statusText = title;
        // The title view is looked up lazily and cached until onStop or startPlaybackAt resets it.
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void startPlaybackAt(int trackIndex) {
        if(playlist != null) {
            // The playlist's current index is set before the lookup even if playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem playingItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so a track the adapter cannot return is not
            // started.
            playingItem = adapter.getItem(trackIndex);
        }
        // Without an item or a connected service nothing is sent; the index change above remains.
        if(playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
            if(cacheService != null) {
                int seekPosition = cacheService.getProgress(playingItem.uri);
                // A saved progress of 0 or more is sent as SEEK_TO, so 0 explicitly starts from
                // the beginning; a negative value starts playback without a seek.
                if(seekPosition >= 0) {
                    // Resume from the saved position.
                    playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);
            // Reset the title view so it is looked up again.
            titleView = null;
            // If not yet bound, the PLAY intent is also used to bind, and the connection callback
            // then adopts the playlist.
            if(!serviceBound) {
                serviceBinding = true;
                // Bind to the audio service.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Check whether the app may write system settings.
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M write-settings access is always reported as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE marks the
            // device as unable to use a call ringtone.
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks, in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type; each failure shows its own toast.
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if(!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the RingtoneManager type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int stringId = 0;
        // Only the three RingtoneManager types have names; any other value throws.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void openEpisode(int trackIndex) {
        // Negative indexes are ignored.
        if(trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38647_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist is published through the manager's static setter; the episode screen gets
        // only the index.
        Podcast38647_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode activity is started through ActivityLauncher after the interstitial step.
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // Fill the context menu of a list item according to its cache and playback state.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Entries depend on cache and playback state; each entry's item id is the track index and
        // its group id the action handled in onContextItemSelected.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share entry can appear.
            if(cacheService != null) {
                // Remote items not yet downloaded get download, stream and transport entries;
                // every other item takes the second branch.
                if(audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isDownloaded(audioItem.uri)) {
                    if(downloadOptionsEnabled) {
                        CacheItem.CacheStatus status = cacheService.getState(audioItem.uri);
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing; "download and play" is also withheld while it
                        // streams.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if(canDownload) {
                            if(cacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if(cacheService.getState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = cacheService.getState(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if(canStream) {
                        menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrent = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    // Pause appears only for the current track while the service plays; stop also
                    // appears while paused.
                    if(isCurrent && audioService.isPlaying()) {
                        menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if(isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0 for the current track, or saved progress
                        // above 0 for any other track.
                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    // This branch reads state from the playlist's playerState rather than asking
                    // the service.
                    AudioService.PlaybackState state = playlist.playerState;
                    // Play is offered unless this is the current track and already playing.
                    if(!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if(isCurrent) {
                        // For the current track: pause while playing or preparing, stop unless
                        // stopped, rewind when past 0.
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if(audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void startProgress() {
        // Expands the refresh item's action view as a busy indicator; without the item it defers
        // via progressPending, which onCreateOptionsMenu honours.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopProgress() {
        // Collapses the indicator if present and always drops a deferred start.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.action.SAVE", null, this, Podcast38647_PlaylistManager.class);
        saveIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME", "Podcast38647_playlist.json");
        // Published through the manager's static setter; only the file name travels in the SAVE
        // intent.
        Podcast38647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38647_PlaylistManager.class);
        // The expander gets the same data path, modes and detail activity as in onCreate, and the
        // built playlist is published before the EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.dataPath = "Podcast38647/podcast_playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClass = "com.belbedex.Misharyrashidalafasy.Podcast38647_Episode";
        Podcast38647_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager expands from these resource arrays, writes the result to the JSON file and
        // then broadcasts PLAYLIST_EXPANDED.
        expandIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38647_track_files);
        expandIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38647_track_titles);
        expandIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38647_track_descriptions);
        expandIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38647_track_types);
        expandIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME", "Podcast38647_playlist.json");
        expandIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The indicator is collapsed again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startProgress();
    }

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service holds this same playlist.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    // Carry the service's current track and state over to a newly loaded playlist and hand it to the service.
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // Only a loaded playlist that is the same as the service's takes over its current index; a
        // different one leaves the service untouched. Either way the loaded playlist receives the
        // service's state and is handed to it.
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkInitialized();
                // If the service's playlist equals our previous one, the index search is skipped
                // but state and hand-over still happen.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the playing item.
                    // Otherwise the loaded list is searched, first by item and then by uri; for
                    // example, if the playing item sits at 5 in the new list, index 5 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if(playingItem != null) {
                            trackIndex = loadedPlaylist.indexOf(playingItem);
                            if(trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the loaded playlist's index
                    // unchanged.
                    if(loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the list draws the right play or pause state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service always receives the loaded playlist, including when it had none before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    // True if the named file exists in the audio cache.
    private boolean cachedFileExists(String fileName) {
        // False for a missing service or an empty name; otherwise the file at the cache service's
        // path must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        // The adapter is created on first use and updated in place afterwards; a null cache
        // service does not clear one the adapter already has.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38647));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        // Scrolls to the row saved by saveListPosition.
        restoreListPosition();

        // Start playing the requested track, if any.
        if(playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // active playback is not interrupted; the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean playingMyPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingMyPlaylist)) {
                    startPlaybackAt(autoPlayTrack);
                }
                // Only auto-play once.
                autoPlayTrack = -1;
                playFromStartPending = false;
            } else if (playFromStartPending) {
                // Start playback at beginning.
                boolean playingMyPlaylist = playlist.isSame(audioService.getPlaylist());
                // Same guard for a start from track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !playingMyPlaylist)) {
                    startPlaybackAt(0);
                }
                playFromStartPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the activity's own preferences; a missing value gives row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first fully visible row is saved, with 0 when none is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Also stores the player state name and current index for the loaded
                        // playlist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String eventName() {
        // Lower-casing gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the field, merge
     * with the service and refresh the list; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Evaluated before the playlist field is replaced; a service with no playlist also
                // counts as playing ours.
                boolean playingMyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // Repeat mode resets to OFF on every load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast38647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static current playlist is the result; a null there leaves
                    // everything unchanged.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging runs before refreshList so any auto-play sees the service's updated
                    // playlist.
                    mergeServicePlaylist(playlist);

                    refreshList();
                    // After a load the playlist is saved back through the manager.
                    savePlaylist();

                    // A service that had ours or none receives the new instance again.
                    if (playingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved playlist: build it by expansion.
                expandPlaylist();
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as after loading, but without saving, because the expand request
                // asked the manager to save.
                boolean playingMyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast38647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (playingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress indicator is collapsed even if no playlist arrived.
                stopProgress();
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38647.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status must be an exact PlaylistStatus name, since valueOf throws for any
                // other string; only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if(status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects service broadcasts in the list, seek bar and status text.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String intentAction = intent.getAction();
            int positionMs;
            String error;

            // Broadcasts are ignored unless the service is playing this playlist.
            if(!isPlayingPlaylist()) {
                return;
            }
            if ("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATE");
                intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
                // A state change redraws all rows so play and pause markers update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra shows as 0.
                    positionMs = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMs);
                    if(currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatMillis(positionMs));
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.ERROR".equals(intentAction)) {
                // Error messages replace the status text.
                error = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                if(error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.belbedex.Misharyrashidalafasy.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Any status change redraws every row.
            if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction) ||
                    "com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(playlist != null) {
                        int trackIndex = playlist.indexOf(fromUri);
                        if(trackIndex != -1) {
                            Toast.makeText(Podcast38647.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                // Only the two cache files selected in onStart and the connection callback trigger
                // a sync and redraw.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38647_cache.dat"))) {
                    cacheTask = Podcast38647.this.new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // Errors with a non-empty message are shown as long toasts.
                String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38647.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Untyped AsyncTask: doInBackground returns a Boolean that is true when any cache entry
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once: onStop and onDestroy null these fields on the main thread while this runs.
            final AudioCacheService cacheService = Podcast38647.this.cacheService;
            // Null if the audio service is not connected, which selects the file-only loop below.
            final AudioService audioService = Podcast38647.this.audioService;
            boolean dirty = false;
            AudioItem playingItem;

            // Without a cache service no entry is checked and the result stays false.
            if(playlist != null && cacheService != null) {
                // Storage and network are checked once per run, not per track.
                boolean storageAvailable = StorageUtils.isAvailable();
                boolean networkAvailable = StorageUtils.isNetworkAvailable(Podcast38647.this);
                if(audioService != null) {
                    boolean playingMyPlaylist = playlist.isSame(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item so no track of ours matches.
                    playingItem = playingMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop stops early when cancelled, returning the changes made so far.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            boolean playing = audioItem.isSameAs(playingItem);
                            // Only tracks with a cache entry get file and state checks; the
                            // playing-state update below applies to any track.
                            if(cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unavailable or the
                                // file is missing.
                                if(cacheItem.downloaded) {
                                    // Clear the download flag if the file is not there.
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag: the flag is set if the
                                    // file exists, otherwise the status drops to NONE.
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued remote, non-live item starts downloading once the
                                // network is up.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // There is one queued and we are online. Start downloading.
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if(status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // Check if we are no longer playing it.
                                    if(!playingMyPlaylist || !playing) {
                                        // PLAYING or STREAMING on a track the service is no longer
                                        // playing becomes STOPPED.
                                        cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The track the service is playing is marked STREAMING or PLAYING, or
                            // PAUSED when paused.
                            if(playingMyPlaylist && playing) {
                                if(audioService.isPlaying()) {
                                    cacheService.setState(uri, audioService.isStreaming()? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    dirty = true;
                                } else if(audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file and flag checks run.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if(cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    // Clear the download flag if the file is not there.
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = cacheService;
            }

            // True when any entry changed.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedPlaylistCache = (Boolean)result;

            // A cancelled task never touches the list.
            if (!isCancelled() && changedPlaylistCache) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
