/*
 * Drives the detail screen for one episode of a podcast playlist: title, date, description, play
 * and pause buttons, seek bar, download progress, status text, and context and options menus for
 * playing, streaming, downloading, cancelling or deleting the episode's cached audio. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them, so most callbacks must tolerate either service reference
 * being null. The shown episode is the pair playlist plus trackIndex, and getCurrentFile turns it
 * into the item's uri, which is the key for every cache lookup and for filtering broadcasts.
 * Service connections, broadcasts and user actions all end in the same helpers (loadTrack,
 * setupSeekBar, setStatusText, updateMenuItems), which recompute the UI from the services' current
 * state.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.belbedex.Misharyrashidalafasy.AudioService.PlaybackState;
import com.belbedex.Misharyrashidalafasy.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast38648_Episode
extends AndromoActivity
{
	/**
	 * Stays -1 until onCreate resolves it through PodcastIdResolver; loadTrack uses it to resolve
	 * the podcast name.
	 */
	int podcastId = -1;
	/**
	 * Static and never assigned here, so it keeps Java's default of false; the download entries in
	 * onCreateContextMenu and onPrepareOptionsMenu are offered only when it is true.
	 */
	private static boolean downloadEnabled;
	private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();
	private boolean showShareButton = false;
	/**
	 * Initial tint, used only until applyTintColor replaces it with a theme colour or the toolbar
	 * title colour.
	 */
	private int tintColor = -536870913;
	private View.OnClickListener playListener = new PlayClickListener();
	/**
	 * Default source for the play button; onStart overwrites it from PodcastPreferences on each
	 * start, so this value only matters before the first onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	private View.OnClickListener pauseListener = new PauseClickListener();

	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Index of the episode shown in the playlist; -1 means nothing is loaded yet. loadTrack
	 * changes it only when the index has an item.
	 */
	private int trackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * bindingAudio is set when bindService is requested and audioBound when the connection
	 * delivers a service; together they keep onStart and startPlayback from binding twice.
	 */
	private boolean bindingAudio;
	private boolean audioBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * cacheBinding and cacheServiceBound play the same role for the cache service connection.
	 */
	private boolean cacheBinding;
	private boolean cacheServiceBound;
	private TextView statusText;
	private TextView timeTotal;
	private TextView timeCurrent;

	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	/**
	 * Starts false, so the first blink tick hides the current-time text and sets the flag to true;
	 * the next tick shows it again, and so on while paused.
	 */
	private boolean blinkVisible;
	/**
	 * Blinks the current-time label while playback is paused; startBlinking and stopBlinking drive
	 * it, and stopBlinking forces the label visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	///////////////////////////////////////////////////////////////////////////
	// Context menu item IDs
	///////////////////////////////////////////////////////////////////////////

	private static final int ContextMenuItem_Download = 11;
	/**
	 * The IDs only need to differ from each other, since addMenuItem looks items up by ID to avoid
	 * adding one twice.
	 */
	private static final int ContextMenuItem_DownloadOnly = 12;
	private static final int ContextMenuItem_CancelDownload = 13;
	private static final int ContextMenuItem_Stream = 14;
	private static final int ContextMenuItem_Play = 15;
	private static final int ContextMenuItem_Pause = 16;
	private static final int ContextMenuItem_Stop = 17;
	private static final int ContextMenuItem_Rewind = 18;
	private static final int ContextMenuItem_DeleteFromCache = 19;

	/**
	 * References kept from onCreateOptionsMenu so visibility can be toggled later without
	 * rebuilding the menu.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ProgressBar downloadProgress;
	private int toolbarColor;

	private MenuItem gotoCurrentItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from the audio, cache and downloader services are received through this
		// manager; the receivers are registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38648_activity_title);
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// Inflates the episode controls into the stub; if inflation yields nothing the stub is
			// hidden so no empty space remains.
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Each control is looked up once and cached in its field; registering the buttons for a
		// context menu makes a long press open the audio menu built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			podcastId = PodcastIdResolver.getId(this, "com.belbedex.Misharyrashidalafasy.Podcast38648");
		}

		// The restored index stays in trackIndex, so onStart loads that track instead of the
		// TRACK_INDEX extra of the launching intent.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					loadTrack(trackIndex);
				}
			}
		}
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast38648_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}
			}
		}

		// The ad is loaded here and again from onDelayedAdLoad into the same layout.
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to take the tint from the toolbar theme until the toolbar swatch
		// supplies a title colour.
		applyTintColor(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Check if we have a Playlist by now
		if (playlist == null)
		{
			playlist = Podcast38648_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// Load the track
			int trackIndex = this.trackIndex;

			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}

			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is skipped while a bind is still pending, so repeated starts do not create
		// several bindings on audioConnection.
		if ((! audioBound) && (! bindingAudio))
		{
			bindingAudio = true;
			// The START action and PLAYER_TYPE extra tell the audio service which kind of player
			// is binding.
			Intent bindAudioIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindAudioIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", Podcast38648.PLAYER_TYPE_PLAYLIST);
			bindService(bindAudioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if ((! cacheServiceBound) && (! cacheBinding))
		{
			cacheBinding = true;
			Intent bindIntent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after this screen unbinds
			// in onStop; BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's
			// visibility.
			startService(bindIntent);
			bindService(bindIntent, cacheConnection, (BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY));
		}
		else if (cacheServiceBound)
		{
			// Already bound, so the connection callback will not run again; the shared cache file
			// is selected and the podcast's own cache file merged here instead.
			if (cacheService != null)
			{
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast38648_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so every start registers exactly one instance.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		// Runs every start because onStop clears the seekBar field; the seek bar is found again
		// and filled from the audio service or the saved cache progress.
		setupSeekBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving comes first because cacheService is cleared a few steps later.
		AudioCacheService.saveCache(this, cacheService);

		// Unbinding also covers a bind that is still pending, and clearing both flags lets the
		// next onStart bind again.
		if (audioBound || bindingAudio)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindingAudio = false;
			audioService = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping these view references makes the helpers look the views up again after the next
		// start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (blinkTask != null)
		{
			// The blink timer is stopped here so it does not keep toggling the label after the
			// screen is gone.
			blinkTask.stop();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under "Track" and read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replacing the stored intent makes later getIntent calls in onStart see the new
			// TRACK_INDEX.
			setIntent(intent);
			final Playlist playlist = Podcast38648_PlaylistManager.getCurrentPlaylist();
			// A null current playlist keeps the playlist already shown, so the new index is
			// applied to it.
			if (playlist != null)
			{
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int colorBg, int colorTitle)
	{
		// -1 means no background colour was found, so only the tint is applied; otherwise the
		// controls bar and the episode header both take the toolbar background colour.
		if (colorBg != -1)
		{
			toolbarColor = colorBg;

			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
			{
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Set tint colors
		applyTintColor(colorTitle);
	}

	private void applyTintColor(int tintColor)
	{
		// -1 means take the colour from the toolbar theme; if the theme attribute does not
		// resolve, the previous tintColor is kept. Any other value is used as given.
		if (tintColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				this.tintColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		ImageView playImage = findViewById(R.id.play);
		if (playImage != null)
		{
			// SRC_IN colours every opaque pixel of the icon with the tint while keeping its shape.
			playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(this.tintColor);
		}

		TextView statusTextTextView = findViewById(R.id.status_text);
		if (statusTextTextView != null)
		{
			statusTextTextView.setTextColor(this.tintColor);
		}

		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(this.tintColor);
		}

		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(this.tintColor);
		}

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(this.tintColor);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38648_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// navigationHelper is shared by all instances because it is static.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The header is set before the service and playlist checks, so the menu at least shows its
		// title when neither is available.
		if (menu == null)
		{
			return;
		}

		// Add the header
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((cacheService == null) || (playlist == null))
		{
			return;
		}

		AudioItem audioItem = null;
		// Download, cancel and stream options are offered only for a remote item that is not yet
		// in the cache; local, asset or downloaded items get the plain play/pause/stop branch
		// below.
		if (((audioItem = playlist.getItem(trackIndex)) != null) && audioItem.isRemote() && (! cacheService.isDownloaded(getCurrentFile(this))))
		{
			if (downloadEnabled && canDownload(getCurrentFile(this)))
			{
				addMenuItem(menu, ContextMenuItem_Download, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, ContextMenuItem_DownloadOnly, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile(this)))
			{
				addMenuItem(menu, ContextMenuItem_CancelDownload, R.string.audio_context_menu_cancel_download);
			}

			// Streaming is hidden while the file is already streaming, downloading, downloaded,
			// playing or paused in the cache, leaving it for NONE and the other states.
			boolean isEnabled = true;
			CacheStatus cacheStatus = null;
			String fileName = getCurrentFile(this);
			if ((cacheService != null) && ((cacheStatus = cacheService.getState(fileName)) != null))
			{
				switch (cacheStatus)
				{
					case STREAMING:
					case DOWNLOADING:
					case DOWNLOADED:
					case PLAYING:
					case PAUSED:
						isEnabled = false;
						break;
				}
			}
			if (isEnabled)
			{
				addMenuItem(menu, ContextMenuItem_Stream, R.string.audio_context_menu_stream);
			}

			// isPlayingCurrentTrack is false when audioService is null, so audioService is only
			// dereferenced after it has been checked.
			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, ContextMenuItem_Pause, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, ContextMenuItem_Stop, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			// With no audio service, isPlayingCurrentTrack is false, so the condition
			// short-circuits to true and Play is always added without touching audioService.
			if (audioService == null)
			{
				if ((! isPlayingCurrentTrack()) || (! audioService.isPlaying()))
				{
					addMenuItem(menu, ContextMenuItem_Play, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if ((! isPlayingCurrentTrack()) || (! audioService.isPlaying()))
				{
					addMenuItem(menu, ContextMenuItem_Play, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, ContextMenuItem_Pause, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, ContextMenuItem_Stop, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only when the seek bar is past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0))
		{
			addMenuItem(menu, ContextMenuItem_Rewind, R.string.audio_context_menu_rewind);
		}

		// cacheService is non-null here because the method returned earlier when it was null.
		if (cacheService.isDownloaded(getCurrentFile(this)))
		{
			addMenuItem(menu, ContextMenuItem_DeleteFromCache, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;
		switch (menuItem.getItemId())
		{
			case ContextMenuItem_Download:
			{
				AudioItem audioItem;
				if ((playlist != null) && ((audioItem = playlist.getItem(trackIndex)) != null))
				{
					// The request code comes from RequestCodeGenerator.next(); Android treats
					// PendingIntents with differing request codes as separate, so this play intent
					// does not reuse an earlier one.
					int requestCode = RequestCodeGenerator.next();
					final PendingIntent pendingIntent = Podcast38648.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (cacheService != null)
					{
						// Start downloading the file
						cacheService.startDownload(getCurrentFile(this), false, true, pendingIntent);
					}
					else
					{
						// Without a bound cache service the same request goes to AudioCacheService
						// as a DOWNLOAD action, with the uri, the autoplay flag and the pending
						// intent as extras.
						intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentFile(this));
						intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", true);
						intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;

			case ContextMenuItem_DownloadOnly:
			{
				if (cacheService != null)
				{
					// Start downloading the file
					cacheService.downloadFile(getCurrentFile(this), false);
				}
				else
				{
					// Same download request without autoplay, so no pending intent is attached.
					intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentFile(this));
					intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case ContextMenuItem_CancelDownload:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile(this));
				}
				return true;
			}

			case ContextMenuItem_Stream:
			{
				playFromSource(PlayMode.STREAM);
				getActivityTitleForAnalytics();
			}
			break;

			case ContextMenuItem_Play:
			{
				// Plays from the preferred source read in onStart, which may be streaming or
				// downloading first.
				playFromSource(playbackSource);
				getActivityTitleForAnalytics();
			}
			break;

			case ContextMenuItem_Pause:
			{
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			}

			case ContextMenuItem_Stop:
			{
				// Stop is sent only when the audio service holds this playlist, so another
				// playlist's playback is left alone.
				if (isPlaylistActive())
				{
					intent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case ContextMenuItem_Rewind:
			{
				if (isPlaylistActive())
				{
					// The cache progress is reset for the player's current item, which may differ
					// from the shown track; the seek bar is reset only when the shown track is the
					// one playing.
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							cacheService.setProgress(audioItem.uri, 0);
						}
					}

					// Update the seek bar
					if ((getSeekBar() != null) && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case ContextMenuItem_DeleteFromCache:
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile(this));
				}
				else
				{
					intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentFile(this));
					startService(intent);
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are looked up once so onPrepareOptionsMenu and updateMenuItems can toggle
		// them.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share entry is pinned to the toolbar with an icon when showShareButton is set and
		// removed from the menu otherwise.
		if (showShareButton)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The three-argument overload in the base activity finishes menu creation.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				// Example: service on this playlist at index 4 while track 2 is shown makes "go to
				// current" visible; with no current index (-1) or index 2 it stays hidden.
				boolean isPlaylistActive = playlist.isSame(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean isTrackChangeRequired = ((currentTrack != -1) && (currentTrack != trackIndex));
				gotoCurrentItem.setVisible(isPlaylistActive && isTrackChangeRequired);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download, cancel and delete are shown only when downloading is enabled, the cache
		// service is bound and a playlist is loaded; otherwise all three are hidden.
		if (downloadEnabled && (cacheService != null) && (playlist != null))
		{
			final String fileName = getCurrentFile(this);
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item not yet in the cache; cancel is then shown while
			// the file is queued or downloading.
			final boolean isDownloadable = ((audioItem != null) && (audioItem.isRemote()) && (! cacheService.isDownloaded(fileName)));

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(fileName));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible((audioItem != null) && (audioItem.isRemote()) && cacheService.isDownloaded(getCurrentFile(this)));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
			{
				// A playlist without a current index and a missing playlist each give their own
				// toast; only a valid current index loads a track and returns.
				int messageId = 0;
				if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
						return true;
					}
					else
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					// Same rewind steps as the context menu: seek the player to 0, store progress
					// 0 for the player's current item, and reset the seek bar only when the shown
					// track is playing.
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							cacheService.setProgress(audioItem.uri, 0);
						}
					}

					// Update the seek bar
					if ((getSeekBar() != null) && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case R.id.download:
			{
				if (cacheService != null)
				{
					// Start downloading the file
					cacheService.downloadFile(getCurrentFile(this), false);
				}
				else
				{
					intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentFile(this));
					intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile(this));
				}
				return true;
			}

			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile(this));
				}
				else
				{
					intent = new Intent("com.belbedex.Misharyrashidalafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI", getCurrentFile(this));
					startService(intent);
				}
				return true;
			}

			case R.id.share:
			{
				// The share text is built from the item's metadata, e.g. title "T", artist "A", no
				// album and a parsable date gives "T (A, <abbreviated date>) <uri>"; an unparsable
				// date is left out.
				String pageTitle = "";
				String activityTitle = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						pageTitle = audioItem.title;

						String fileArtist = audioItem.artist;
						String fileAlbum = audioItem.album;
						String fileDate = audioItem.date;
						boolean hasArtist = ((fileArtist != null) && (fileArtist.length() > 0));
						boolean hasAlbum = ((fileAlbum != null) && (fileAlbum.length() > 0));
						boolean hasDate = ((fileDate != null) && (fileDate.length() > 0));

						// The parenthesised part is added only when at least one of artist, album
						// and date is non-empty; commas go between the pieces present.
						if (hasArtist || hasAlbum || hasDate)
						{
							pageTitle += " (";
							if (hasArtist)
							{
								pageTitle += fileArtist;
								if (hasAlbum)
								{
									pageTitle += ", " + fileAlbum;
								}
								if (hasDate)
								{
									Date date = DateParser.parse(fileDate);
									if (date != null)
									{
										pageTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								pageTitle += fileAlbum;
								if (hasDate)
								{
									Date date = DateParser.parse(fileDate);
									if (date != null)
									{
										pageTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(fileDate);
								if (date != null)
								{
									pageTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							pageTitle += ")";
						}
						// The item's uri always follows the title so the shared text points at the
						// audio.
						pageTitle += " ";
						pageTitle += audioItem.uri;
					}
				}
				else
				{
					// Without a playlist the activity title is shared.
					pageTitle = activityTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The composed title is placed into the listening_to string and sent as plain text
				// to any app that accepts ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
				startActivity(shareIntent);
			}
			break;

			case R.id.preferences:
			{
				Intent intentPreferences = new Intent(this, PodcastPreferences.class);
				startActivity(intentPreferences);
			}
			break;

			default:
			{
				return super.onOptionsItemSelected(menuItem);
			}

		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private SeekBar getSeekBar()
	{
		// Lazily looks the seek bar up again after onStop cleared the field.
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's state for the file unless it is NONE or there is no service, in
	 * which case defaultStatus is returned. Example: Playing with cache state STREAMING shows
	 * STREAMING; with NONE it shows PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String currentFile, CacheStatus defaultStatus)
	{
		CacheStatus status;
		if (cacheService != null)
		{
			status = cacheService.getState(currentFile);
		}
		else
		{
			status = CacheStatus.NONE;
		}

		if (status != CacheStatus.NONE)
		{
			return status;
		}
		return defaultStatus;
	}

	/**
	 * Polls the player once a second while the shown track is playing and copies its position into
	 * the seek bar and the current-time label.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Progress is copied only when the service plays this playlist at the shown index;
				// otherwise the seek bar keeps the saved position.
				final boolean isPlaylistActive = ((playlist != null) && playlist.isSame(audioService.getPlaylist()));
				final boolean isCorrectTrack = ((isPlaylistActive) && (audioService.currentTrackIndex == trackIndex));
				if (isCorrectTrack)
				{
					// Update progress
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// The loop reschedules itself only while playing, so pausing or stopping ends it
				// until setupSeekBar posts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Skips IDs already in the menu so one option is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResId)
	{
		if (menu.findItem(menuItemId) == null)
		{
			menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResId);
		}
	}

	private void setStatusText(final CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY show no status at all; every other state shows its description.
			if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheStatus.getDescription(this));
			}
		}
	}

	private void setStatusMessage(String statusMessage)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Reads the playlist and index of the given activity and returns the shown item's uri, or an
	 * empty string when there is no playlist or no item at that index.
	 */
	private String getCurrentFile(Podcast38648_Episode activity)
	{
		if (activity.playlist != null)
		{
			AudioItem audioItem = activity.playlist.getItem(activity.trackIndex);
			if (audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}

	private void updateStatusFor(String streamFile)
	{
		if (cacheService != null)
		{
			setStatusText(cacheService.getState(streamFile));
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(String streamFile)
	{
		if (cacheService != null)
		{
			final int progress = cacheService.getProgress(streamFile);
			// Only a positive saved position is applied; 0 or less leaves the seek bar and label
			// as they are.
			if ((progress > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatMillis(progress));
			}
		}
	}

	/**
	 * Downloading is allowed for any cache state except QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, and never when the cache service is not bound.
	 */
	private boolean canDownload(final String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheStatus status = cacheService.getState(fileName);
		return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
	}

	private boolean isDownloading(final String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}
		return (cacheService.getState(fileName) == CacheStatus.DOWNLOADING);
	}

	/**
	 * True while a download for the file is waiting or running; false without a cache service.
	 */
	private boolean isQueuedOrDownloading(final String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheStatus status = cacheService.getState(fileName);
		return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
	}

	/**
	 * Relies on isPlaylistActive checking audioService for null before currentTrackIndex is read.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return isPlaylistActive() && (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isPlaylistActive()
	{
		// The player is working on this screen's playlist when its playlist isSame as the one
		// shown.
		return ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()));
	}

	private void updateMenuItems()
	{
		boolean changedMenuItem = false;
		String fileName;
		final boolean isDownloadable;

		// A local copy is read once so the whole update sees one service reference even if the
		// connection callback clears the field meanwhile.
		AudioCacheService cacheService = this.cacheService;
		if ((cacheService != null) && (playlist != null))
		{
			fileName = getCurrentFile(this);

			final AudioItem audioItem = playlist.getItem(trackIndex);
			isDownloadable = ((audioItem != null) && (audioItem.isRemote()) && (! cacheService.isDownloaded(fileName)));

			if (downloadItem != null)
			{
				final boolean isVisible = downloadItem.isVisible();
				final boolean setVisible = isDownloadable && canDownload(fileName);
				// Visibility is changed only when it differs, so the menu is invalidated only when
				// something actually changed.
				if (isVisible != setVisible)
				{
					changedMenuItem = true;
					downloadItem.setVisible(setVisible);
				}
			}
			if (cancelDownloadItem != null)
			{
				final boolean isVisible = cancelDownloadItem.isVisible();
				final boolean setVisible = isDownloadable && isDownloading(fileName);
				if (isVisible != setVisible)
				{
					changedMenuItem = true;
					cancelDownloadItem.setVisible(setVisible);
				}
			}

			if (deleteItem != null)
			{
				final boolean isVisible = deleteItem.isVisible();
				final boolean setVisible = (audioItem != null) && (audioItem.isRemote()) && cacheService.isDownloaded(getCurrentFile(this));
				if (isVisible != setVisible)
				{
					changedMenuItem = true;
					deleteItem.setVisible(setVisible);
				}
			}
		}
		else
		{
			// Without cache service or playlist every download-related item is hidden.
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					changedMenuItem = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					changedMenuItem = true;
					cancelDownloadItem.setVisible(false);
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					changedMenuItem = true;
					deleteItem.setVisible(false);
				}
			}
		}

		if (changedMenuItem)
		{
			// Changed the menu settings. Invalidate the options menu to force creation of it.
			supportInvalidateOptionsMenu();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceReference yields the
			// AudioService; if it yields null the connection is ignored and audioBound stays
			// false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			if (audioService == null)
			{
				return;
			}

			audioBound = true;

			// Now that the service is known, the seek bar can show live position and duration.
			setupSeekBar();

			final Playlist activityPlaylist = playlist;
			if (activityPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty player is given this playlist; a player on an equal playlist is adopted
				// so both share one instance; a player on another playlist is taken over only when
				// it is not preparing, playing or paused.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(Podcast38648_Episode.this.playlist);
					audioService.playerType = Podcast38648.PLAYER_TYPE_PLAYLIST;
				}
				else
				{
					if (activityPlaylist.isSame(servicePlaylist))
					{
						Podcast38648_Episode.this.playlist = servicePlaylist;
					}
					else if ((servicePlaylist.playerState != PlaybackState.Preparing) && (servicePlaylist.playerState != PlaybackState.Playing) && (servicePlaylist.playerState != PlaybackState.Paused))
					{
						audioService.setPlaylist(Podcast38648_Episode.this.playlist);
						audioService.playerType = Podcast38648.PLAYER_TYPE_PLAYLIST;
					}
				}

				supportInvalidateOptionsMenu();

				// If the player is paused on the shown item, the time label starts blinking to
				// show the paused state.
				if ((audioService != null) && (Podcast38648_Episode.this.playlist.getCurrentIndex() == trackIndex) && (audioService.getPlaybackState() == PlaybackState.Paused))
				{
					final AudioItem audioItem = Podcast38648_Episode.this.playlist.getCurrentItem();
					if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the player's playlist only when
				// that playlist was created for this activity, matched by full class name or by
				// its activityName contained in the class name, and shows its current track.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.playerType == Podcast38648.PLAYER_TYPE_PLAYLIST))
				{
					String className = Podcast38648_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName))
					{
						Podcast38648_Episode.this.playlist = servicePlaylist;
						loadTrack(Podcast38648_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the state is cleared; binding again happens on the next onStart or
			// startPlayback.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheServiceBound = true;

			if (cacheService != null)
			{
				// The shared cache file is selected first and then the podcast's own cache file is
				// merged into it, the same order as in onStart.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast38648_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateStatusFor(audioItem.uri);
						// Saved progress is restored only when the player is not on this track;
						// when it is, setupSeekBar already shows the live position.
						boolean isCorrectTrack = ((audioService != null) && (playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
						if (! isCorrectTrack)
						{
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private boolean isCurrentFile(final String fileName)
	{
		// Check if this is the file currently being shown
		return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFile(this)));
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheStatus getCacheStatus(final String streamFile)
	{
		// Try to get the state from the cache service.
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (cacheService != null)
		{
			cacheStatus = cacheService.getState(streamFile);
		}
		return cacheStatus;
	}

	final class PlayClickListener
	implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playFromSource(playbackSource);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener
	implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private void pausePlayback()
	{
		// Pauses only when the player is on this playlist and at the shown index; the cache state
		// is set to PAUSED before the PAUSE action is sent.
		final boolean isPlaylistActive = ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist())));
		final boolean isCorrectTrack = ((isPlaylistActive) && (audioService.currentTrackIndex == trackIndex));
		if (isCorrectTrack)
		{
			if (cacheService != null)
			{
				cacheService.setState(getCurrentFile(this), CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private void playFromSource(PlayMode playMode)
	{
		// Nothing happens unless the playlist has a valid item at trackIndex; the audio service,
		// if bound, is first switched to this playlist and activated.
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = Podcast38648.PLAYER_TYPE_PLAYLIST;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Local files and assets play directly with the seek bar position as the start
				// point; that position is also stored as the cache progress.
				if (audioItem.isLocalFile() || audioItem.isAsset())
				{
					Intent playIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", Podcast38648.PLAYER_TYPE_PLAYLIST);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setProgress(audioItem.uri, seekPosition);
					}
					setStatusText(CacheStatus.PLAYING);
					startPlayback(playIntent);
				}
				else if ((! audioItem.isVideo()) && audioItem.isRemote())
				{
					// Remote audio needs the cache service to decide between playing the cached
					// copy, streaming and downloading first.
					if (cacheService == null)
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else if (cacheService.isDownloaded(audioItem.uri))
					{
						// Play the cached file
						Intent playIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", Podcast38648.PLAYER_TYPE_PLAYLIST);
						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(audioItem.uri, seekPosition);
						// The status shows STREAMING only when the player is already streaming
						// this same file, otherwise PLAYING.
						setStatusText(((audioService != null) && audioService.isStreaming() && isCurrentFile(audioService.getCurrentItem().uri)) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
						startPlayback(playIntent);
					}
					else if (playMode == PlayMode.STREAM)
					{
						// Stream the file
						Intent playIntent = new Intent("com.belbedex.Misharyrashidalafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", Podcast38648.PLAYER_TYPE_PLAYLIST);
						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(audioItem.uri, seekPosition);
						// The status shows PLAYING only when the player is already playing this
						// file from the cache, otherwise STREAMING.
						setStatusText(((audioService != null) && audioService.isPlayingFromCache() && isCurrentFile(audioService.getCurrentItem().uri)) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
						startPlayback(playIntent);
					}
					else if (canDownload(audioItem.uri))
					{
						// Download the file before playing it
						String fileUrl = audioItem.uri;
						if ((fileUrl != null) && (fileUrl.length() > 0))
						{
							if (StorageUtils.isAvailable())
							{
								// The start position is stored before the download so playback of
								// the cached copy can resume from it; the pending intent plays the
								// track when the download finishes.
								cacheService.setProgress(audioItem.uri, getSeekPosition());
								if (! cacheService.startDownload(fileUrl, false, true, Podcast38648.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next())))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	private void startPlayback(Intent playIntent)
	{
		// The play intent is delivered by startService; if the service is not bound yet it is
		// bound with the same intent, and onServiceConnected sets up the seek bar.
		startService(playIntent);
		if (! audioBound)
		{
			bindingAudio = true;
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			return;
		}
		setupSeekBar();
	}

	private int getSeekPosition()
	{
		// The seek bar's progress is in milliseconds, because its max is set from duration * 1000
		// or from the player's duration.
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belbedex.Misharyrashidalafasy.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateText = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATE");

				final int playerType = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.belbedex.Misharyrashidalafasy.extra.CURRENT_ITEM");

				// A state change counts for this screen only for the playlist player type, with
				// the player's current index equal to trackIndex and its item matching the
				// broadcast's current item.
				boolean isCorrectTrack = (playerType == Podcast38648.PLAYER_TYPE_PLAYLIST) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()));
				if (isCorrectTrack)
				{
					// The STATE extra must hold the name of a PlaybackState constant, since
					// valueOf accepts only those names.
					PlaybackState playbackState = PlaybackState.valueOf(stateText);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);

					CacheStatus cacheStatus;
					// Playing refreshes the seek bar and stops blinking; Paused blinks; Stopped
					// resets progress; the status comes from the cache state with a playback
					// default.
					if (playbackState == PlaybackState.Playing)
					{
						setupSeekBar();
						stopBlinking();
						String currentFile = getCurrentFile(Podcast38648_Episode.this);
						cacheStatus = resolveCacheStatus(currentFile, CacheStatus.PLAYING);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						startBlinking();
						cacheStatus = CacheStatus.PAUSED;
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						String currentFile = getCurrentFile(Podcast38648_Episode.this);
						cacheStatus = resolveCacheStatus(currentFile, CacheStatus.STOPPED);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						stopBlinking();

						AudioItem audioItem = null;
						if ((playlist != null) && ((audioItem = playlist.getItem(trackIndex)) != null) && (audioItem.isRemote()))
						{
							if ((cacheService == null) || (! cacheService.isDownloaded(audioItem.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}

						return;
					}
					else
					{
						return;
					}

					setStatusText(cacheStatus);

					if (playbackState == PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// A change for another track or playlist resets this screen to a stopped look.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position change
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILE");
				// Positions are applied only for the shown file and are also stored as cache
				// progress so they survive leaving the screen.
				if (isCurrentFile(streamFile))
				{
					// Update progress
					int seekPosition = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					}
					if (cacheService != null)
					{
						cacheService.setProgress(streamFile, seekPosition);
					}
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do for now-playing text changes
			}
			else if ("com.belbedex.Misharyrashidalafasy.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track change
				int trackIndex = intent.getIntExtra("com.belbedex.Misharyrashidalafasy.extra.TRACK_INDEX", -1);
				// Follows the player to its new track on this playlist. The same index is ignored
				// to avoid reloading the screen.
				if ((trackIndex != Podcast38648_Episode.this.trackIndex) && isPlaylistActive())
				{
					loadTrack(trackIndex);
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.broadcast.ERROR".equals(action) && (audioService != null))
			{
				// Error
				setStatusText(CacheStatus.ERROR);
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String cacheFileFrom = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((cacheFileFrom != null) && (cacheFileFrom.length() > 0) && (cacheFileFrom.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					// Update the progress bar
					long currentBytes = intent.getLongExtra("com.belbedex.Misharyrashidalafasy.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.belbedex.Misharyrashidalafasy.extra.TOTAL_BYTES", 0);
					// With a known total the status shows bytes of total and a progress bar in
					// kilobytes, e.g. 512 of 2048 KB shows the bar at a quarter; the bar hides
					// once the current KB reaches the total. Without a total only the byte count
					// is shown.
					if (totalBytes > 0)
					{
						// Update the status message
						setStatusMessage(FormatUtils.formatBytesOfTotal(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						int currentProgressKB = FormatUtils.toKilobytes(currentBytes);
						int totalProgressKB = FormatUtils.toKilobytes(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalProgressKB);
							downloadProgress.setProgress(currentProgressKB);
							downloadProgress.setVisibility(currentProgressKB < totalProgressKB ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Update the status message
						setStatusMessage(FormatUtils.formatBytes(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// The menu is refreshed because a running download changes which download
					// items apply.
					updateMenuItems();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((streamFile != null) && (streamFile.length() > 0) && (streamFile.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					setStatusText(CacheStatus.CANCELLED);

					// A cancelled or failed download hides the progress bar and refreshes the
					// menu.
					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((streamFile != null) && (streamFile.length() > 0) && (streamFile.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					// Error
					String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
					// A non-empty error message from the downloader is shown inside error_message;
					// otherwise the generic ERROR status text is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}

					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.LOADED".equals(action))
			{
				final String cacheFileName = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILENAME");
				// Reacts only to loads of the two cache files this screen selects, since the
				// downloaded and deleted states in them decide the menu items.
				if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat") || (cacheFileName.equals("Podcast38648_cache.dat"))))
				{
					updateMenuItems();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String cacheFileFrom = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((cacheFileFrom != null) && (cacheFileFrom.length() > 0) && (cacheFileFrom.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					updateMenuItems();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((streamFile != null) && (streamFile.length() > 0) && (streamFile.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					// The progress bar is hidden and the menu refreshed before the status switches
					// to DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();

					setStatusText(CacheStatus.DOWNLOADED);
					// The player's position is stored together with the DOWNLOADED state so
					// playback of the cached copy can resume there. Without a player on this
					// episode only the state changes.
					if ((streamFile != null) && (cacheService != null) && (playlist != null))
					{
						int position = -1;
						if (isPlayingCurrentTrack())
						{
							position = audioService.getCurrentPosition();
						}
						// -1 means no player is on this track, so only the state is stored.
						if (position != -1)
						{
							cacheService.setProgressAndState(streamFile, position, CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setState(streamFile, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.DELETED".equals(action))
			{
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((streamFile != null) && (streamFile.length() > 0) && (streamFile.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					// The deleted message shows for 4500 ms; the delayed task then shows PLAYING
					// or PAUSED from the player, or else the cache state, and refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheStatus.PAUSED);
									}
									else if (cacheService != null)
									{
										setStatusText(cacheService.getState(getCurrentFile(Podcast38648_Episode.this)));
									}
								}
								else if (cacheService != null)
								{
									setStatusText(cacheService.getState(getCurrentFile(Podcast38648_Episode.this)));
								}
								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast38648_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((streamFile != null) && (streamFile.length() > 0) && (streamFile.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					setStatusText(CacheStatus.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.ERROR".equals(action))
			{
				final String streamFile = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FROM_URI");
				if ((streamFile != null) && (streamFile.length() > 0) && (streamFile.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					// Error
					String errorMessage = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.belbedex.Misharyrashidalafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String fileName = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFile(Podcast38648_Episode.this))))
				{
					final String statusText = intent.getStringExtra("com.belbedex.Misharyrashidalafasy.extra.STATUS");
					if (statusText != null)
					{
						// The STATUS extra must name a CacheStatus constant, because valueOf
						// rejects other names.
						setStatusText(CacheStatus.valueOf(statusText));
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Fills the screen for one playlist item; an index with no item changes nothing, including
	 * trackIndex.
	 */
	private void loadTrack(int trackIndex)
	{
		// Load the track
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				this.trackIndex = trackIndex;
				final String title = audioItem.title;
				final String description = audioItem.description;

				String fileDate = "";

				if ((audioItem.date != null) && (audioItem.date.length() > 0))
				{
					// A parsable date is shown relative to now with minute resolution and
					// abbreviated units; an unparsable one is shown as the raw string.
					Date date = DateParser.parse(audioItem.date);
					Date currentDate = new Date();
					if (date != null)
					{
						fileDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						fileDate = audioItem.date;
					}
				}

				TextView titleTextView = findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(title);
				}
				TextView trackTextView = findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The position is one-based, e.g. trackIndex 0 in a playlist of 10 passes 1
					// and 10 to the x_of_y string.
					String trackXOfY = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackXOfY);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = findViewById(R.id.date_text);
				boolean hasDate = (fileDate != null) && (fileDate.length() > 0);
				if (hasDate)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(fileDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					// A missing description falls back to the no_description string.
					descriptionText.setText((description != null) ? description : getString(R.string.no_description));
				}
				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				final String artist = "";
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				if (hasArtist)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				updateStatusFor(audioItem.uri);

				// The download progress bar stays visible only while this file is downloading.
				if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				restoreProgress(audioItem.uri);
				if (audioItem.duration > 0)
				{
					// duration is in seconds; the seek bar works in milliseconds, so 1800 s gives
					// a max of 1,800,000.
					setTotalTime(FormatUtils.formatSeconds(audioItem.duration));

					if (getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Both the goto item and the download items depend on the newly chosen track, so
				// they are refreshed after trackIndex changes.
				updateGotoItem();

				updateMenuItems();

				updatePlaybackUi();

				getActivityTitleForAnalytics();
				String activityId = "Podcast (" + PodcastIdResolver.resolveName(this, podcastId) + ")";
			}
		}
	}

	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			// Same state handling as the STATE_CHANGED broadcast, but read directly from the bound
			// service after a track is loaded.
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			PlaybackState playbackState = audioService.getPlaybackState();

			if (playbackState == PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlinking();
				CacheStatus cacheStatus;
				String currentFile = getCurrentFile(this);
				cacheStatus = resolveCacheStatus(currentFile, CacheStatus.PLAYING);
				setStatusText(cacheStatus);
			}
			else if (playbackState == PlaybackState.Paused)
			{
				startBlinking();
				CacheStatus cacheStatus = CacheStatus.PAUSED;
				setStatusText(cacheStatus);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				CacheStatus cacheStatus;
				String currentFile = getCurrentFile(this);
				cacheStatus = resolveCacheStatus(currentFile, CacheStatus.STOPPED);
				setStatusText(cacheStatus);
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				stopBlinking();

				AudioItem audioItem;
				if ((playlist != null) && ((audioItem = playlist.getItem(trackIndex)) != null) && (audioItem.isRemote()))
				{
					if ((cacheService == null) || (! cacheService.isDownloaded(audioItem.uri)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			final boolean isVisible = gotoCurrentItem.isVisible();
			// Shown only when the player is on this playlist and the playlist's current index is
			// not the shown track; a change invalidates the options menu.
			final boolean setVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && (! isCurrentTrack()));
			if (isVisible != setVisible)
			{
				gotoCurrentItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText)
	{
		if (timeTotal == null)
		{
			timeTotal = findViewById(R.id.time_total);
		}

		if (timeTotal != null)
		{
			timeTotal.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (timeCurrent == null)
		{
			timeCurrent = findViewById(R.id.time_current);
		}

		if (timeCurrent != null)
		{
			timeCurrent.setText(timeText);
		}
	}

	private void resetProgress()
	{
		if (getSeekBar() != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	private void setupSeekBar()
	{
		// Looked up on every call because onStop cleared the field and the view reference may be
		// stale.
		seekBar = findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null))
		{
			final boolean isPlaylistActive = ((playlist != null) && (playlist.isSame(audioService.getPlaylist())));
			final boolean isCorrectTrack = ((isPlaylistActive) && (audioService.currentTrackIndex == trackIndex));
			// When the player is prepared on this track the seek bar shows its live position and
			// duration, and the one-second progress updater is posted while playing.
			if (audioService.isPrepared() && isCorrectTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatMillis(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				{
					final int duration = audioService.getDuration();
					final String totalTimeText = (duration > 0) ? FormatUtils.formatMillis(duration) : "0:00";
					setTotalTime(totalTimeText);
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else
			{
				// Otherwise the position saved in the cache for the shown item is shown, or 0 when
				// nothing positive is saved.
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if ((cacheService != null) && (audioItem != null))
				{
					int seekPosition = cacheService.getProgress(audioItem.uri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A user drag always updates the label and the stored cache progress, but seeks the
			// player only when it is on this playlist at the shown index.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						final boolean isPlaylistActive = ((playlist != null) && (playlist.isSame(audioService.getPlaylist())));
						final boolean isCorrectTrack = ((isPlaylistActive) && (audioService.currentTrackIndex == trackIndex));
						if (isCorrectTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatMillis(progress));
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFile(Podcast38648_Episode.this), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			final boolean isPlaying = ((audioService.isPlaying()) && (isPlaylistActive && isCorrectTrack));

			// The buttons show pause only when the player is playing this exact track.
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	private void stopBlinking()
	{
		// Requires the current-time view to have been found, so the label can be forced visible
		// after stopping the timer.
		if ((blinkTask != null) && (timeCurrent != null))
		{
			blinkTask.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
}
