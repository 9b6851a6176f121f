/*
 * Lists a podcast's episodes from a Playlist and turns taps, the options menu and the per-episode
 * context menu into calls or intents for two bound services: an audio playback service and an
 * audio download cache service. The playlist is built from resource arrays on the spot, or, when
 * expandable, is loaded or expanded by a playlist manager service that reports back through local
 * broadcasts. The service connections, four local broadcast receivers and a background cache-sync
 * task all share the playlist, the service references and the list adapter. onStart binds the
 * services and registers the receivers, and onStop saves, cancels, unbinds and unregisters them.
 * Track-info dialogs are filled by background lookup tasks that finish in showTrackInfo, and
 * setting a sound as ringtone, notification or alarm passes through write-settings access and then
 * storage permission before SetRingtoneService is started.
 */
package com.belbedex.Misharyrashidalafasy;

import android.Manifest;
import android.app.AlarmManager;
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
 * Acts as the listener for its own episode list: the adapter created in setupAdapter receives this
 * activity for item clicks, context menus and cache callbacks, and the layout's transport buttons
 * route to onClick. The activity plays nothing itself; it keeps a local Playlist, mirrors it into
 * the bound audio service, and turns each user command into a direct service call or a service
 * intent.
 */
public class Podcast38648 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener,
        EpisodeListAdapter.AdapterCacheListener, EpisodeListAdapter.AdapterSelectionListener {
    /**
     * These constants are used as menu group ids, not item ids: onCreateItemContextMenu puts the
     * track index in the item id, and onContextItemSelected switches on getGroupId() and reads the
     * track from getItemId(). They only need to differ from one another; sharing numbers with the
     * permission request codes below causes no clash because the two sets are compared in
     * different callbacks.
     */
    final int CONTEXT_MENU_RINGTONE = 1;
    final int CONTEXT_MENU_NOTIFICATION = 2;
    final int CONTEXT_MENU_ALARM = 3;
    final int CONTEXT_MENU_SHARE = 4;
    final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    final int CONTEXT_MENU_DOWNLOAD = 12;
    final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    final int CONTEXT_MENU_STREAM = 14;
    final int CONTEXT_MENU_PLAY_TRACK = 15;
    final int CONTEXT_MENU_PAUSE_TRACK = 16;
    final int CONTEXT_MENU_STOP_TRACK = 17;
    final int CONTEXT_MENU_RESTART_TRACK = 18;
    final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult and
     * matched in onActivityResult. The three codes after it are matched in
     * onRequestPermissionsResult and in ensureStoragePermission, each mapping to one
     * RingtoneManager sound type.
     */
    final int REQUEST_WRITE_SETTINGS = 50;
    final int REQUEST_RINGTONE_PERMISSION = 1;
    final int REQUEST_NOTIFICATION_PERMISSION = 2;
    final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Ids for the managed showDialog/onCreateDialog mechanism: the framework keeps a created
     * dialog per id and calls onPrepareDialog every time it is shown, which is why lookups start
     * in prepareDialog and removeDialog is used to discard the progress dialog.
     */
    final int DIALOG_TRACK_INFO = 2;
    final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Player type stamped on the audio service and on every play or start intent built here, so
     * the service treats these requests as playlist playback.
     */
    static final int PLAYER_TYPE_PLAYLIST = 2;

    /**
     * Gates the download and download-and-play entries of the context menu for remote tracks.
     */
    private static boolean downloadEnabled;
    private static AndromoActivity.ParentActivityChecker parentResolver = new AndromoActivity.ParentActivityChecker();
    private String statusText;
    private AudioService audioService;
    private Podcast38648.AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private Podcast38648.AudioCacheServiceReceiver cacheReceiver;
    private Podcast38648.SetRingtoneReceiver ringtoneReceiver;
    private Podcast38648.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Podcast38648.SyncCacheTask syncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by differsFromLastBad: a live stream whose uri equals it skips the network
     * lookup and shows an empty result. Volatile for visibility across threads; saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from resource arrays; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean startPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * checks it and starts the animation once the item is inflated. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; when false, onCreateOptionsMenu
     * removes it and drops refreshItem.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi selectedRow;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    int podcastId = -1;
    /**
     * Request code and track index waiting on a permission grant; -1 in both means nothing is
     * pending. They are set before any dialog or system request so the later asynchronous
     * callbacks know what to apply, and the completion, refusal and cancel paths reset them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * audioBound turns true in onServiceConnected; audioBinding marks a bind already issued, so
     * onStart does not bind again while a connection is still on its way. onStop clears both after
     * unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted work runs on the UI thread; lookup
     * callbacks use it for dialog changes.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or setupAdapter first runs with both a playlist and
     * the audio service, and is reset to -1 so a later rebind does not replay it.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to the playback service, bound in onStart and in playTrackAt. On connect it
     * settles which playlist object is authoritative, starts a cache sync, and performs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, read through the
            // ServiceBinder cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Three cases: the service holds a non-empty playlist that isSame as ours, so the
            // service's instance is adopted and its index and state drive the list; the service
            // holds nothing or an empty playlist, so ours is pushed into it; or the service is on
            // a different playlist, which is left untouched. None of this runs until the local
            // playlist exists, which for an expandable playlist is after the manager's broadcast.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setActive(true);
                }
                // Runs after the playlist decision, so the sync sees the final service playlist
                // when it marks the current track as playing, streaming or paused.
                startSyncTask();
                // An explicit auto-play index takes precedence over startPlayPending; both are
                // cleared together so only one track starts.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrackAt(0);
                    startPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes onStop skip unbindService for this connection; a new
            // connection replaces the service field.
            audioBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it loads the cache data, hands the
     * service to the adapter so rows can show download state, and starts a sync that reconciles
     * entries with the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this podcast's own cache file is merged
            // into it; onStart repeats the same pair when the service is already bound. A LOADED
            // broadcast for either name triggers another sync in AudioCacheServiceReceiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast38648_cache.dat");
            // Reactivates the service only when it is playing this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the cache gone, the selected row and the adapter's cache reference are dropped
            // so rows stop querying the lost service.
            cacheBound = false;
            selectedRow = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view: blinkOn starts false, so the first tick hides the
     * view and sets blinkOn, the next shows it again, and so on. Ticks do nothing until the time
     * view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is passed to the seek bar as is, where
                    // setProgress clamps it to the bar's minimum, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself one second later only while the service reports
                    // playing, so the loop ends on pause or stop and has to be posted again to
                    // restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast38648.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent for download-and-play. Callers pass a fresh
     * request code from RequestCodeGenerator, because with flags 0 a PendingIntent whose code and
     * intent match an existing one resolves to that existing instance and keeps its old extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play command for one track: index, player type, playlist id when a playlist is
     * given, the manager's action prefix, and the title only when non-empty. It also embeds a
     * PendingIntent that starts the playlist manager's load of this podcast's JSON playlist file,
     * for the service to fire.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent =
                new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY",
                        null, context, AudioService.class);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX",
                trackIndex);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE",
                PLAYER_TYPE_PLAYLIST);
        if (playlist != null) {
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38648_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TITLE",
                    title);
        }

        // The nested load intent gets its own request code from the generator so it does not
        // collapse into another pending intent with the same code.
        Intent playlistLoadIntent =
                Podcast38648_PlaylistManager.createLoadIntent(context, "Podcast38648_playlist.json");
        intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), playlistLoadIntent, 0));

        return intent;
    }

    /**
     * Builds share text for one item: the title, then whatever of artist, album and formatted date
     * exist in parentheses, then a space and the uri, all passed through the listening_to string.
     * Example: title "Ep 1", artist "A", no album or date gives "Ep 1 (A) " followed by the uri;
     * with no metadata it gives "Ep 1 " followed by the uri. An item without a title yields only
     * its uri, and a null item an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album and date follow the artist after ", " separators; without an artist the
                // album leads, and without both the date stands alone in the parentheses, so no
                // leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    String described = title + " (";
                    if (hasArtist) {
                        described += artist;
                        if (hasAlbum) {
                            described += ", " + album;
                        }
                        if (hasYear) {
                            // DateParser turns the item's date text into a Date, which DateUtils
                            // formats as an abbreviated date using the device's locale and
                            // settings.
                            Date date = DateParser.parse(year);
                            described += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        described += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            described += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        described += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title = described + ")";
                }

                // In both paths the title is non-empty here, original or decorated, so a space
                // always separates it from the uri.
                result = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Storage step of the ringtone flow, reached once write-settings access is confirmed. The
     * request and track are recorded first; if storage write permission is missing, the system
     * request is made, after a rationale dialog when the platform asks for one, and the result
     * returns in onRequestPermissionsResult. If permission is already granted, the sound is set
     * immediately and the pending pair cleared.
     */
    private void ensureStoragePermission(int requestCode, int track) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code rather than the parameter,
                                        // since this runs later from the dialog callback.
                                        ActivityCompat.requestPermissions(Podcast38648.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale needed, so the request goes straight out; the pending pair stays
                // set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneTo(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneTo(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setRingtoneTo(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager to load this podcast's saved JSON playlist, passing
     * freshnessInMillis as the maximum age. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylist(long freshnessInMillis) {
        Intent loadIntent =
                new Intent("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.LOAD",
                        null, Podcast38648.this, Podcast38648_PlaylistManager.class);
        loadIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME",
                "Podcast38648_playlist.json");
        loadIntent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshnessInMillis);
        startService(loadIntent);
    }

    /**
     * Completion path of a track-info lookup. It clears the in-flight task and item at once, so
     * onSaveInstanceState no longer saves a pending lookup, then posts the dialog work to the main
     * thread because the lookup listeners call in from the task.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo;

                    // A non-null result other than DownloadResult.empty(), compared by reference,
                    // fills a multi-line status block (online state, current and unique listeners,
                    // peak, maximum, bitrate) joined by the platform line separator, and appends
                    // the result's description to the title after a blank line. Otherwise only the
                    // item title is shown.
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = result.getDescription().length() > 0 ? item.title + separator + separator + result.getDescription() : item.title;
                        trackInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        trackInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
                        trackInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
                        trackInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
                        trackInfo += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are cleared so prepareDialog hides those sections;
                    // from this path only the title, the status block and the item's description
                    // are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts scrolled to the top; showingTrackInfo is set before
                    // showDialog so the prepare step fills the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Static bridges that let code outside this class reach the private track-info state and
     * dialog preparation of a given activity instance.
     */
    static void showTrackInfo(Podcast38648 activity, AudioItem item, DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    static void clearTrackInfoLookup(Podcast38648 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Podcast38648 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoDialog(Podcast38648 activity) {
        activity.prepareDialog(activity.DIALOG_TRACK_INFO);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, and a
     * preference under REPEAT_MODE, written with commit so it is stored before returning. A
     * non-empty message goes through one reused Toast, so quick repeated taps replace its text
     * instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.belbedex.Misharyrashidalafasy.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * reports for that name exists on storage. Called from the sync task's background thread.
     */
    private boolean isFileCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Carries the service's playback position over to a freshly loaded or expanded playlist before
     * it replaces the old one. If the service holds no playlist, the new one is simply handed
     * over. If the service holds a playlist that is neither our old object nor the same podcast as
     * the new one, nothing changes and the service keeps its own.
     */
    private void transferPlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkInitialized();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is used only if its item matches what the
                    // service is actually playing; otherwise the playing item is searched in the
                    // new playlist, first as an item, then by uri. Example: the service playlist
                    // says index 3, but the playing item is found at 5 in the new playlist, so the
                    // new current index becomes 5. An index of -1 or out of range leaves the new
                    // playlist's index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a playlist, including when it was our own old
                // object, so the list shows the right play or pause state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it in the track title view, looked up
     * lazily because playTrackAt and onStop drop the cached reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a new cache sync; AsyncTask.execute runs tasks one at a time on the shared serial
     * executor, so calls from both connections and from the LOADED broadcast run in turn. Only the
     * latest task is kept for cancellation in onStop.
     */
    private void startSyncTask() {
        syncTask = new Podcast38648.SyncCacheTask();
        if (syncTask != null) {
            syncTask.execute(new Void[0]);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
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

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38648_activity_title);
    }

    /**
     * Lowercases the activity type and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A backgroundColor of -1 is ignored and keeps the previous swatch.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so only M and later need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Sets up the list, restores saved state, and decides where the playlist comes from. If the
     * manager service is idle, an expandable playlist is requested asynchronously while a fixed
     * one is built from resource arrays on the spot and shown at once. If the manager is busy,
     * nothing new is requested and the running job's broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38648_activity_title);

        // Setup the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to items do not resize the view itself, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        // Saved-state keys must match those written in onSaveInstanceState, including
        // "LastBad7Html". Open track info or a pending lookup sets trackInfoPending, and the
        // playlist load then uses a maximum age of 0.
        if (savedInstanceState != null) {
            // Brings back a track-info dialog or lookup that was open before recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restored so a refresh animation that was running or requested returns once the menu
            // exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once at creation and consumed later by onServiceConnected or setupAdapter.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        if (!Podcast38648_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast38648_track_types, R.array.Podcast38648_track_files);
            // needRefresh keeps the refresh action in the menu only for expandable playlists.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // Non-expandable path: the playlist is built synchronously from the track resource
                // arrays with manual expansion, repeat off and the episode activity as its detail
                // screen, and the adapter is created immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.dataPath = "Podcast38648/podcast_playlist_2";
                builder = builder.fromResources(this, R.array.Podcast38648_track_files, R.array.Podcast38648_track_titles,
                        R.array.Podcast38648_track_descriptions, R.array.Podcast38648_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "com.belbedex.Misharyrashidalafasy.Podcast38648_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // The manager is loading or expanding, and its result arrives through the playlist
            // receiver. Expandability is recomputed only on a fresh start; after recreation the
            // saved flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast38648_track_types, R.array.Podcast38648_track_files);
                needRefresh = playlistExpandable;
            }
            // When the manager is specifically expanding, the refresh animation is requested; with
            // no menu yet the request is deferred through progressPending.
            if (Podcast38648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // content ad
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Persists what is needed to rebuild open dialogs and UI flags; the keys must match those read
     * in onCreate. The dialog's scroll offset is read from its live view only while it is shown;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is in flight; onCreate uses its presence to mark a lookup as
        // pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView so prepareDialog and onSaveInstanceState can reach its widgets; both OK and
     * cancel clear showingTrackInfo so it is not restored later. Cancelling the progress dialog
     * aborts the running lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running; removeDialog drops the cached
                        // dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * Fills or drives the two dialogs from fields. For track info, each of the five sections
     * (artist, album, year, stream status, description) shows its heading, divider and text only
     * when its field is non-empty, and hides all three otherwise. For the progress dialog it
     * starts the lookup that matches the item's kind, whose listener ends in showTrackInfo.
     */
    private void prepareDialog(int id) {

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the current content height, so an
                        // immediate call could stop short.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the stream for status unless their uri equals lastBadHtml, in
                // which case the dialog shows at once with the empty result. This listener accepts
                // only a non-empty uri equal to the item's.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoHandler listener = new TrackInfoHandler() {
                            @Override
                            public void onTrackInfoReceived(String uri, DownloadResult result) {
                                if (uri != null && uri.length() > 0 && uri.equals(item.uri)) {
                                    showTrackInfo(item, result);
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Listener for file lookups: a null uri is accepted as well as the item's own,
                    // so a task that reports no uri still completes the dialog.
                    TrackInfoHandler listener = new TrackInfoHandler() {
                        @Override
                        public void onTrackInfoReceived(String uri, DownloadResult result) {
                            if (uri == null || uri.equals(item.uri)) {
                                showTrackInfo(item, result);
                            }
                        }
                    };

                    // Bundled assets are read through a file descriptor from the asset manager;
                    // anything else is fetched remotely by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = item.uri;
                            // A restored dialog can be prepared before the playlist has loaded.
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder opens the
                            // uri as is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is dismissed on the next pass of
                // the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null uri, so a null uri never counts as differing.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the separate
     * cancel listener covers the dialog being dismissed without a button.
     */
    private void showConfirmDialog(final String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the options menu from the current flags: share stays only when shareMenuShown, and
     * refresh stays only when needRefresh, in which case its item is kept in refreshItem for the
     * expand and collapse animation and a deferred animation request is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only while the service plays this playlist and the playlist
     * has a current index; supportInvalidateOptionsMenu elsewhere re-runs this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enabled = playlist != null && audioService != null && playlist.isSame(audioService.getPlaylist())
                    && (playlist.getCurrentIndex() != -1);
            gotoCurrentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu commands; anything not marked handled falls through to the base
     * implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isSamePlaylist && currentTrackIndex != -1) {
                        // CLEAR_TOP reuses an episode screen already in the task. The playlist is
                        // published through the manager's static holder before launch, since only
                        // the index travels in the intent.
                        Intent intent = new Intent(this, Podcast38648_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast38648_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the list position first, so restoreScrollPosition in setupAdapter can return
            // to it when the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the base handler.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatSingle = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatSingle, null);
                    handled = true;
                }
                break;

            // Share text prefers what the service is playing (its title unless it is the no-track
            // placeholder, then the current item's uri), then the local playlist's current item
            // through describeTrack, then the podcast name resolved from podcastId.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playing = audioService.trackTitle();
                    if (playing != null && playing.length() > 0 && !playing.equals(this.getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, playing);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, PodcastIdResolver.resolveName(this, podcastId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop is sent as an intent to the service class with the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    Podcast38648.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Transport controls. Play pushes this playlist into the service before sending the play
     * action with the current index, or 0 without a playlist. Pause and stop go to the service
     * whenever it is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list redraws, so a track can be
                // chosen before anything plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // toasting its new state; without a playlist the current mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * player state and current index, in the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scrolls back to the stored row, defaulting to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Publishes the playlist in the manager's static holder and then asks the manager to write it
     * to the JSON file; the holder has to be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.SAVE",
                        null, Podcast38648.this, Podcast38648_PlaylistManager.class);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME",
                "Podcast38648_playlist.json");
        Podcast38648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running lookup and drops the service reference, so callbacks arriving after
     * destruction pass the null checks without acting.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Attaches the playlist to the list, creating the adapter once with this activity as its
     * listeners and updating it on later calls. With the service connected, it also consumes a
     * pending auto-play or start-play request.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38648));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();

        boolean playingThisPlaylist;
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                // By operator precedence this reads isStopped() || (isPaused() &&
                // !playingThisPlaylist). Auto-play goes ahead only while the service is stopped,
                // or is paused on another playlist. The index is consumed in every case.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;

                startPlayPending = false;
            } else if (startPlayPending) {
                playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    // Same rule for a plain start request, which plays the first track.
                    playTrackAt(0);
                }

                startPlayPending = false;
            }
        }
    }

    /**
     * Collapses the refresh action view and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * With the refresh item present the action view expands now; otherwise the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A base playlist with the same settings as the direct build, made without reading
     * the track arrays, goes into the manager's static holder first, and the resource ids travel
     * in the intent. The result arrives as PLAYLIST_EXPANDED or ERROR, and the receiver stops the
     * animation for expanded results and for ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast38648_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.dataPath = "Podcast38648/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.belbedex.Misharyrashidalafasy.Podcast38648_Episode";
        Podcast38648_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38648_track_files);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38648_track_titles);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38648_track_descriptions);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38648_track_types);
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.FILENAME",
                "Podcast38648_playlist.json");
        intent.putExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Opens the detail screen for a tapped row; negative positions are ignored. The playlist is
     * published first, and the launch is wrapped in an ActivityLauncher for the ad helper.
     */
    @Override
    public final void openEpisode(int selected) {
        if (selected < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38648_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", selected);
        Podcast38648_PlaylistManager.setCurrentPlaylist(playlist);
        // Show an interstitial ad first, then open the episode
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Final step of the ringtone flow: checks, in order, that external storage is mounted, a
     * playlist exists, the index is valid and names an item, and the item is not a live stream. A
     * ringtone needs a device with phone service; notification and alarm sounds do not. On success
     * the item, its folder and the type go to SetRingtoneService, and each refusal explains itself
     * with a toast.
     */
    private void setRingtoneTo(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts playback of one track. The local current index moves first, so the list highlights it
     * even if playback cannot start; the item comes from the adapter, and without an adapter item
     * or a service nothing more happens. The service gets this playlist, is activated and receives
     * a play intent for the index, and if it is not bound yet the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setActive(true);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                            Podcast38648.this, audioService.getClass());
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the saved position if there is one
                int resumeAt = cacheService.getProgress(item.uri);
                // Stored progress of 0 is still sent, seeking to the start; a negative value sends
                // no seek.
                if (resumeAt >= 0) {
                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", resumeAt);
                }
            }

            startService(intent);

            // Cleared so the next status update looks the title view up again.
            titleView = null;

            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the per-track context menu. Each entry's group is the action and its item id is the
     * track, so one handler serves every row. The entries depend on whether the track is a remote
     * file not yet downloaded or playable locally, and on its cache and playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean selected;
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    // Remote track that has not been downloaded yet
                    if (downloadEnabled) {
                        // Remote branch. Download is offered unless the track is queued,
                        // downloading, downloaded or playing; download-and-play is also withheld
                        // while streaming. Cancel appears only while downloading, and stream
                        // unless streaming, downloading, downloaded or playing. Example: with
                        // downloads enabled, a track in state NONE gets download-and-play,
                        // download and stream.
                        CacheItem.CacheStatus status;
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, track, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, track, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, track, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    boolean canStream = cacheService != null
                            && (status = cacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, track, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // A row counts as selected when the service plays this playlist and the row is
                    // its current index; pause needs it playing, stop needs playing or paused, and
                    // rewind needs a position past 0, or stored cache progress past 0 for an
                    // unselected row.
                    selected = (audioService != null && playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(track);
                    if (selected && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE_TRACK, track, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (selected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP_TRACK, track, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_MENU_RESTART_TRACK, track, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_RESTART_TRACK, track, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local branch uses the playlist's recorded player state: play is offered
                    // unless this row is current and Playing, pause for Playing or Preparing, stop
                    // for anything but Stopped, and delete when the cache reports the file
                    // downloaded.
                    selected = (audioService != null && playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(track);
                    AudioService.PlaybackState state = playlist.playerState;
                    if (!selected || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY_TRACK, track, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (selected) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE_TRACK, track, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP_TRACK, track, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_MENU_RESTART_TRACK, track, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_RESTART_TRACK, track, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, track, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is appended whenever enabled, independent of cache state.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the track index from the item id. A
     * handled group returns true even when its guards stop the action; unknown groups and an item
     * id of -1 go to the base handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            int category = item.getGroupId();
            Intent intent;

            switch (category) {
                // Ringtone, notification and alarm share one path: write-settings access first
                // (ensureWriteSettingsPermission, continued in onActivityResult), then storage
                // permission (ensureStoragePermission), then setRingtoneTo.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, track);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, track);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, track);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, track);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM_PERMISSION, track);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_ALARM_PERMISSION, track);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(track);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, PodcastIdResolver.resolveName(this, podcastId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; the lookup itself starts when the
                // dialog is prepared.
                case CONTEXT_MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(track);
                        if (infoItem != null) {
                            trackInfoItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_STREAM:
                    playTrackAt(track);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setActive(true);
                        intent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setActive(true);
                        intent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind: for the track the service is on, seek to 0 and clear its stored
                // progress; for any other track only the stored progress is cleared, which needs
                // the cache service. The list redraws only when something was reset.
                case CONTEXT_MENU_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(track), 0);
                            }
                            restarted = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download without playing: uses the bound cache service directly, or starts it
                // with a DOWNLOAD intent when unbound. Live streams and non-remote items are
                // skipped.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(track);
                        if (streamItem != null && streamItem.isRemote() && !streamItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(streamItem.uri, false);
                            } else {
                                intent =
                                        new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI",
                                        streamItem.uri);
                                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download then play: a play PendingIntent with a fresh request code is handed to
                // the cache service with the download request; without the bound service it
                // travels in a DOWNLOAD intent with AUTOPLAY set.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(track);
                        if (streamItem != null && streamItem.isRemote() && !streamItem.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            PendingIntent pendingPlay =
                                    getPlayPendingIntent(this, playlist, track, streamItem.title, requestCode);
                            if (pendingPlay != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(streamItem.uri, false, true, pendingPlay);
                                } else {
                                    intent =
                                            new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI",
                                            streamItem.uri);
                                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT",
                                            pendingPlay);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem streamItem = playlist.getItem(track);
                        if (streamItem != null) {
                            cacheService.cancelDownload(streamItem.uri);
                        }
                    }
                    break;

                // Delete follows the same bound-or-intent pattern as download.
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(track);
                        if (streamItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(streamItem.uri);
                            } else {
                                intent =
                                        new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI",
                                        streamItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Write-settings step of the ringtone flow on M and later. After the user confirms, the system
     * write-settings screen for this package opens and the result returns to onActivityResult; the
     * pending request and track stay set until then. Declining or cancelling clears them.
     */
    private void ensureWriteSettingsPermission(int requestCode, int track) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belbedex.Misharyrashidalafasy"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Applies a granted storage permission to the stored track for the matching sound type; a
     * denial does nothing. The pending pair is cleared afterwards for every request code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int track;

        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    setRingtoneTo(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    setRingtoneTo(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    setRingtoneTo(track, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the write-settings screen the result code is not used; access is re-checked
     * with canWriteSettings, and if granted the stored request continues to the storage permission
     * step, otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Connects services and receivers for the visible period. The audio service is only bound,
     * with a START action. The cache service is started and then bound with BIND_IMPORTANT, so as
     * a started service it keeps running after onStop unbinds; when already bound, its cache files
     * are reloaded instead. Each receiver is created and registered only when absent, so a
     * repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the user's default play mode preference each time the screen becomes visible.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent =
                    new Intent("com.belbedex.Misharyrashidalafasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent =
                    new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast38648_cache.dat");
        }

        // These are local broadcasts, delivered on the main thread, so the receivers can touch
        // views directly.
        if (cacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast38648.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, audioCacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast38648.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringerFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_SET");
            ringerFilter.addAction("com.belbedex.Misharyrashidalafasy.SetRingtoneService.ERROR");
            ringerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast38648.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringerFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast38648.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding. The adapter loses its cache reference and the cache is saved
     * before the service is unbound and its field nulled, since saveCache is given the service.
     * Receivers are unregistered and view references dropped so the next start looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast38648_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the sync loop at its next isCancelled check and
        // suppresses its list refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED re-runs the expansion, SAVED reloads the file with a one-day maximum age.
     * The interstitial state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetInterstitial();

            PlaylistStatus status = Podcast38648_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Background pass that reconciles the cache service's records with storage and playback for
     * each track of the playlist, returning true when anything changed so onPostExecute redraws
     * the list. The loop checks isCancelled before each track.
     */
    final class SyncCacheTask extends AsyncTask {
        public SyncCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once: onStop and onDestroy null these fields on the main thread while this runs.
            final AudioCacheService cacheService = Podcast38648.this.cacheService;
            final AudioService audioService = Podcast38648.this.audioService;
            boolean updated = false;

            // Skips entirely without a playlist or a bound cache service; storage and network
            // availability are sampled once for the whole pass.
            if (playlist != null && cacheService != null) {
                boolean isExternalStorage = StorageUtils.isAvailable();
                boolean networkAvailable = StorageUtils.isNetworkAvailable(Podcast38648.this);
                boolean selected;
                AudioItem selectedItem = null;
                String uri;
                boolean itemSelected;

                // With the service known, the track it is playing gets marked; when it plays
                // another playlist, a placeholder item stands in as the selected item.
                if (audioService != null) {
                    selected = playlist.isSame(audioService.getPlaylist());
                    selectedItem = selected ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            itemSelected = item.isSameAs(selectedItem);
                            if (cacheService.hasCacheEntry(uri)) {
                                // Reconcile the cache entry with the file on storage
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A downloaded flag is dropped if storage is unavailable or the
                                // file is gone. A DOWNLOADED status without the flag is settled
                                // either way: flag set when the file exists, status reset to NONE
                                // otherwise. Example: storage unmounted with a flagged entry gives
                                // setFlag false.
                                if (cacheItem.downloaded) {
                                    if (!isExternalStorage || !isFileCached(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!isExternalStorage || !isFileCached(cacheItem.fileName)) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        cacheService.setFlag(uri, true);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With a network connection, queued remote non-live items are
                                // passed to download again on each sync pass.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on a track the service is
                                    // not playing is reset to STOPPED.
                                    if (!selected || !itemSelected) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service skips
                            // the update so the stored status stays.
                            if (selected && itemSelected) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setState(uri, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the storage reconciliation runs, and playback
                    // statuses are left as they are.
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.hasCacheEntry(uri)) {
                                // Reconcile the cache entry with the file on storage
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!isExternalStorage || !isFileCached(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!isExternalStorage || !isFileCached(cacheItem.fileName)) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        cacheService.setFlag(uri, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's outcome broadcasts. Loaded and expanded playlists replace the
     * local one and reach the service and the list; a failed load falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or has one that isSame as the old local one. Example: no
                // service gives false, a service on another podcast gives false, and an idle
                // service with no playlist gives true.
                boolean mustTransfer = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast38648_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's playlist takes the local settings: repeat off and the current
                    // shuffle mode.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    setupAdapter();
                    // The loaded playlist is saved back through the manager right away; the
                    // expanded branch does not do this, as its request already asked for saving
                    // after expanding.
                    savePlaylist();
                    if (mustTransfer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustTransfer = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast38648_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    setupAdapter();
                    if (mustTransfer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.belbedex.Misharyrashidalafasy.Podcast38648.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws IllegalArgumentException
                // for a name outside PlaylistStatus; only ERROR_EXPANDING stops the refresh
                // animation.
                String statusCode = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled = false;
            String action = intent.getAction();

            if ("com.belbedex.Misharyrashidalafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handled = true;
            } else if ("com.belbedex.Misharyrashidalafasy.SetRingtoneService.ERROR".equals(action)) {
                handled = true;
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist: state changes
     * redraw the list, position changes move the seek bar and the time text, and errors replace
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts about other playlists
                return;
            }

            if ("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the time view
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                }
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belbedex.Misharyrashidalafasy.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw it, deleting a file
     * that belongs to this playlist shows a toast, a loaded cache file of either name starts a new
     * sync and redraws, and non-empty errors are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;

            if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri =
                        intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED".equals(action)) {
                uri =
                        intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast38648.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast38648_cache.dat")) {
                        startSyncTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38648.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
