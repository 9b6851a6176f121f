/*
 * Drives the Podcast38647 list screen and its episode screen end to end, against an HttpServer
 * bound to the fixed port the app's feed URL names. setUp binds the server, resets static playlist
 * and cache state, starts the cache and playback services in an AndroidHost, and records the
 * playlist manager's local broadcasts in order. The tests open screens through openList or
 * openEpisode, then use host.step, host.idle and host.await to let work on other threads and the
 * main looper finish before asserting. Screens are tracked as started or stopped, and tearDown
 * ends them accordingly before it stops the host and the server. The episode handler can stall one
 * download part-way, which the download test uses to see progress and cancel it.
 */
package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast38647 (started from its launcher entry) and the episode screen it opens. The feed host that
 * R.array.Podcast38647_track_files names (localhost:8647) is a local server here.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38647Test {
    /**
     * The package prefix. The playlist manager's broadcast actions and extras are built from it.
     */
    private static final String P = "com.belbedex.Misharyrashidalafasy.";
    private static final String MANAGER = P + "Podcast38647.PlaylistManager.broadcast.";
    private static final String EPISODE = "http://localhost:8647/Podcast38647/episode";
    /**
     * 64 KiB, or 65536 bytes. This is the Content-Length every episode response declares and the
     * file size the download test expects.
     */
    private static final int EPISODE_BYTES = 64 * 1024;
    /**
     * Three episodes whose pubDates are a week apart. The channel title differs from the "Podcast
     * 1" the toolbars are expected to show.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Test podcast</title>"
            + item(1, "02") + item(2, "09") + item(3, "16") + "</channel></rss>";

    private HttpServer server;
    /**
     * Counts feed fetches. A second open that loads the saved playlist must leave it unchanged,
     * and each refresh adds one.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Read on a server thread. When it is set, the feed answers 500 with no body.
     */
    private volatile boolean feedFails;
    /** When set, the next episode download stalls part-way until it is counted down. */
    private volatile CountDownLatch stall;
    /**
     * Filled in delivery order by recorder. managerActions() turns it into the action sequence the
     * tests compare against.
     */
    private final List<Intent> managerBroadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managerBroadcasts.add(intent);
        }
    };
    private AndroidHost host;
    private ActivityController<Podcast38647> controller;
    /** Screens still started, and stopped ones, to be ended after each test. */
    private final List<ActivityController<?>> started = new ArrayList<>(), stopped = new ArrayList<>();
    private Podcast38647 list;
    private Podcast38647_Episode episode;
    /**
     * The dialog from the last longPress. pick() only works on this dialog, so every pick must
     * follow a longPress.
     */
    private AlertDialog contextMenu;

    /**
     * Builds one feed item, naming item 1 "one", item 2 "two" and anything else "three". Its
     * enclosure points at EPISODE + n + ".mp3".
     */
    private static String item(int n, String day) {
        return "<item><title>Episode " + (n == 1 ? "one" : n == 2 ? "two" : "three") + "</title><description>About episode " + n
                + "</description><pubDate>Mon, " + day + " Dec 2024 08:00:00 +0000</pubDate><enclosure url=\"" + EPISODE + n
                + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Before
    public void setUp() throws Exception {
        // The port is fixed at 8647. Binding is retried every 500 ms until 60 seconds have passed,
        // then the BindException is thrown.
        long end = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8647), 0);
            } catch (BindException e) {
                // the stand-in feed host or another test run holds the port for now
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        server.createContext("/Podcast38647/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // On failure the length is -1, meaning no body, so nothing is written.
            exchange.sendResponseHeaders(feedFails ? 500 : 200, feedFails ? -1 : body.length);
            if (!feedFails) exchange.getResponseBody().write(body);
            exchange.close();
        });
        // HttpServer matches the longest context prefix. Feed requests therefore reach the handler
        // above, and every other path under /Podcast38647/ is an episode download.
        server.createContext("/Podcast38647/", exchange -> {
            // The stall latch is taken and cleared in one go, so only the next download stalls and
            // later ones are served in full.
            CountDownLatch latch = stall;
            stall = null;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, EPISODE_BYTES);
            OutputStream out = exchange.getResponseBody();
            try {
                // Without a stall, two halves give the full 65536 bytes. With one, the client gets
                // 32768 bytes, then after 700 ms 49152, and the last 16384 only after the latch is
                // counted down or 20 seconds pass. The flushes let the app see part of the
                // download before the end.
                out.write(new byte[EPISODE_BYTES / 2]);
                if (latch != null) {
                    out.flush();
                    Thread.sleep(700);
                    out.write(new byte[EPISODE_BYTES / 4]);
                    out.flush();
                    latch.await(20, TimeUnit.SECONDS);
                    out.write(new byte[EPISODE_BYTES / 4]);
                } else {
                    out.write(new byte[EPISODE_BYTES / 2]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server's thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        // Both calls clear static state with null, so a playlist or cache entry left by another
        // test does not change what the list loads or what counts as downloaded.
        Podcast38647_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        // Reports external storage as mounted, so storage-state checks in the code under test find
        // it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache service comes first, so that the playback service's bind to it is answered.
        host = new AndroidHost(60000, AudioCacheService.class.getName(), AudioService.class.getName());
        IntentFilter filter = new IntentFilter();
        // Only these four manager actions are recorded. The filter also carries the DEFAULT
        // category.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Lets a download still stalled in the server finish instead of holding its thread for up
        // to 20 seconds.
        if (stall != null) stall.countDown();
        for (ActivityController<?> screen : started) {
            // Screens still started go through the full pause, stop, destroy sequence. Those in
            // stopped were already paused and stopped by openEpisode, so they are only destroyed.
            screen.pause().stop().destroy();
        }
        for (ActivityController<?> screen : stopped) {
            screen.destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.destroy();
        server.stop(0);
    }

    @Test
    public void firstOpenExpandsTheFeedAndTheNextOpenLoadsTheSavedPlaylist() throws Exception {
        openList();
        // With no saved playlist, the manager first reports PLAYLIST_NOT_LOADED and then
        // PLAYLIST_EXPANDED after fetching the feed once.
        assertEquals(Arrays.asList(MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED"), managerActions());
        assertEquals("Podcast 1", list.getSupportActionBar().getTitle());
        assertEquals("Episode one", rowText(0));
        assertEquals("Episode two", rowText(1));
        assertEquals("Episode three", rowText(2));
        assertEquals(1, feedRequests.get());
        assertFalse(toolbarItem(R.id.refresh).isActionViewExpanded());
        // The expanded playlist is saved to this private file, and the second open below depends
        // on it.
        host.await(() -> host.app.getFileStreamPath("Podcast38647_playlist.json").exists());

        controller.pause().stop().destroy();
        // Removed from started so that tearDown does not destroy this controller a second time.
        started.remove(controller);
        host.step();
        managerBroadcasts.clear();
        openList();
        // Reopening loads the saved file and reports only PLAYLIST_LOADED, with no new feed
        // request.
        assertEquals(Arrays.asList(MANAGER + "PLAYLIST_LOADED"), managerActions());
        assertEquals("Episode three", rowText(2));
        assertEquals(1, feedRequests.get());

        // Refresh expands the feed again, with the spinner in the toolbar until it is done.
        menu(list, R.id.refresh);
        // Refresh shows its spinner as the expanded action view of the refresh item, and the item
        // collapses once the fetch is done.
        assertTrue(toolbarItem(R.id.refresh).isActionViewExpanded());
        host.await(() -> !toolbarItem(R.id.refresh).isActionViewExpanded());
        assertEquals(2, feedRequests.get());
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void feedThatCannotBeFetchedEndsTheSpinnerAndKeepsTheList() throws Exception {
        openList();
        feedFails = true;
        managerBroadcasts.clear();
        menu(list, R.id.refresh);
        assertTrue(toolbarItem(R.id.refresh).isActionViewExpanded());
        host.await(() -> !toolbarItem(R.id.refresh).isActionViewExpanded());
        assertEquals(2, feedRequests.get());
        // The failed refresh ends with an ERROR broadcast whose STATUS extra is ERROR_EXPANDING.
        // The rows already shown stay in place.
        Intent error = managerBroadcasts.get(managerBroadcasts.size() - 1);
        assertEquals(MANAGER + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Episode two", rowText(1));
    }

    @Test
    public void rowAndOptionsMenusDriveThePlayback() throws Exception {
        openList();
        AudioService service = host.audioService();
        // The row's context menu depends on playback state. Before anything plays it offers only
        // "Stream". While streaming it adds Pause, Stop and Rewind. When paused it drops Pause.
        assertEquals(Arrays.asList("Stream"), longPress(row(0)));
        pick("Stream");
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_indicator).getVisibility());
        // Advances time by 2 seconds so playback has a position that Rewind can return to 0.
        host.idle(2000);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), longPress(row(0)));
        pick("Pause");
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), longPress(row(0)));
        pick("Rewind");
        assertEquals(0, service.getCurrentPosition());
        longPress(row(0));
        pick("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        menu(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast38647_Episode.class.getName(), current.getComponent().getClassName());
        // goto_current_track opens the episode screen with TRACK_INDEX set to the playing track,
        // here 0.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        longPress(row(1));
        pick("Stream");
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        menu(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // A downloaded episode is played from the cache and can be deleted.
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        // Downloads episode 3 straight through the cache service. Once it is cached, the row
        // offers Play and Delete instead of Stream.
        cache.downloadFile(EPISODE + "3.mp3", false);
        host.await(() -> cache.isDownloaded(EPISODE + "3.mp3"));
        assertEquals(Arrays.asList("Play", "Delete"), longPress(row(2)));
        pick("Play");
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        assertTrue(longPress(row(2)).containsAll(Arrays.asList("Pause", "Stop", "Delete")));
        pick("Stop");
        longPress(row(2));
        pick("Delete");
        host.await(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isDownloaded(EPISODE + "3.mp3"));
    }

    @Test
    public void tappedEpisodeOpensItsScreenWherePlayAndPauseDriveTheService() throws Exception {
        openEpisode(1);
        assertEquals("Podcast 1", episode.getSupportActionBar().getTitle());
        assertEquals("Episode two", text(R.id.title_text));
        // track_text is the 1-based position out of the playlist size, so index 1 of 3 tracks
        // gives "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text).contains("2024"));
        assertEquals("About episode 2", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(R.id.status_text));
        host.step();
        AudioService service = host.audioService();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(EPISODE + "2.mp3", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        host.idle(2000);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // After 2000 ms of playback the seek bar shows a 60000 ms maximum and 2000 ms of progress,
        // which time_current formats as "0:02".
        assertEquals(60000, seekBar.getMax());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.step();
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeMenusStreamPauseRewindStopAndGoToTheCurrentTrack() throws Exception {
        openEpisode(0);
        AudioService service = host.audioService();
        assertEquals(Arrays.asList("Stream"), longPress(episode.findViewById(R.id.play)));
        pick("Stream");
        assertTrue(service.isPlaying() && service.isStreaming());
        host.idle(2000);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), longPress(episode.findViewById(R.id.pause)));
        pick("Rewind");
        assertTrue(service.getCurrentPosition() < 1000);
        longPress(episode.findViewById(R.id.pause));
        pick("Pause");
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        List<String> entries = longPress(episode.findViewById(R.id.play));
        assertTrue(entries.contains("Stop") && !entries.contains("Pause"));
        pick("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Another episode of the list while the first plays: the options menu goes to the current one.
        episode.findViewById(R.id.play).performClick();
        host.step();
        assertTrue(service.isPlaying());
        Intent other = new Intent(host.app, Podcast38647_Episode.class).putExtra("TRACK_INDEX", 2);
        // Delivers a second episode, index 2, to the same screen while index 0 plays. The screen
        // then shows the new episode, and goto_current_track becomes visible.
        episode.onNewIntent(other);
        host.step();
        assertEquals("Episode three", text(R.id.title_text));
        assertTrue(toolbarItem(R.id.goto_current_track).isVisible());
        host.idle(2000);
        // Rewind acts on the playing track, not the one on screen, so the service position drops
        // back below one second.
        menu(episode, R.id.rewind);
        assertTrue(service.getCurrentPosition() < 1000);
        menu(episode, R.id.goto_current_track);
        assertEquals("Episode one", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        menu(episode, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        menu(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysTheCachedFile() throws Exception {
        // The DOWNLOAD play mode makes the play button download the episode first and play the
        // cached file after.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(0);
        AudioService service = host.audioService();
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        CountDownLatch latch = new CountDownLatch(1);
        // Set before the click, so this first download stalls with 48 KiB of 64 KiB sent, long
        // enough to see the "Downloading X of Y" status and to cancel.
        stall = latch;
        episode.findViewById(R.id.play).performClick();
        host.await(() -> text(R.id.status_text).matches("Downloading .+ of .+"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        assertFalse(service.isPlaying());
        assertTrue(longPress(episode.findViewById(R.id.play)).contains("Cancel download"));
        pick("Cancel download");
        // Releases the stalled server handler once the cancel has been picked.
        latch.countDown();
        host.await(() -> "Cancelled".equals(text(R.id.status_text)));
        assertFalse(cache.isDownloaded(EPISODE + "1.mp3"));

        // The first request cleared stall, so this download runs in full. Its file must hold all
        // 65536 bytes before playback from the cache starts.
        episode.findViewById(R.id.play).performClick();
        host.await(() -> cache.isDownloaded(EPISODE + "1.mp3") && "Downloaded".equals(text(R.id.status_text)));
        File file = new File(cache.getFilePath(EPISODE + "1.mp3"));
        assertEquals(EPISODE_BYTES, file.length());
        host.await(service::isPlaying);
        assertTrue(service.isPlayingFromCache());

        assertTrue(longPress(episode.findViewById(R.id.pause)).containsAll(Arrays.asList("Pause", "Stop", "Delete")));
        pick("Stop");
        assertEquals(Arrays.asList("Play", "Delete"), longPress(episode.findViewById(R.id.play)));
        pick("Delete");
        host.await(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Deleted", text(R.id.status_text));
        assertFalse(file.exists());
    }

    /** Starts Podcast38647 from its launcher entry and waits until its list shows the feed's episodes. */
    private void openList() throws Exception {
        // Looks up the package's launcher activities and uses the resolved entry for Podcast38647,
        // so the screen starts with the launcher intent. If no entry matches, intent stays null.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent intent = null;
        for (android.content.pm.ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(Podcast38647.class.getName())) {
                intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            }
        }
        controller = Robolectric.buildActivity(Podcast38647.class, intent).setup();
        started.add(controller);
        list = controller.get();
        // Returns only once the adapter holds all three episodes, whether they came from the feed
        // or from the saved file.
        host.await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
    }

    /** Taps the list row; the list screen stops as the episode screen it started comes up. */
    private void openEpisode(int position) throws Exception {
        openList();
        row(position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast38647_Episode.class.getName(), intent.getComponent().getClassName());
        // The list screen is paused and stopped, as happens when the started episode screen covers
        // it. It moves to stopped so that tearDown only destroys it.
        controller.pause().stop();
        started.remove(controller);
        stopped.add(controller);
        ActivityController<Podcast38647_Episode> screen = Robolectric.buildActivity(Podcast38647_Episode.class, intent).setup();
        started.add(screen);
        episode = screen.get();
        host.step();
    }

    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : managerBroadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private MenuItem toolbarItem(int id) {
        // Reads from the episode screen once one is open, otherwise from the list. The main looper
        // is idled first so pending menu updates show in the item's state.
        Activity activity = episode != null ? episode : list;
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // host.step() runs the work the menu action sets off before the caller asserts.
        host.step();
    }

    /** Long-presses the view and gives the titles of the context menu it brings up. */
    private List<String> longPress(View view) {
        // The long click has to be handled, and the latest dialog is taken to be the context menu
        // it opened.
        assertTrue(view.performLongClick());
        contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter items = shadowOf(contextMenu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(String title) {
        Adapter items = shadowOf(contextMenu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks the first entry whose title matches, then steps the host. A title that is not
            // in the menu fails the test with an AssertionError.
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(contextMenu).clickOnItem(i);
                host.step();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
