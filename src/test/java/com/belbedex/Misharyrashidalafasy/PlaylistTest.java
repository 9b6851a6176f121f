/*
 * Tests Playlist and its nested builder and store under Robolectric, using a local HTTP server on
 * a port the OS picks. startServer creates the server before each test and stopServer ends it
 * after. The /slow handler shares two latches with the cancellation check: one tells the test the
 * request has arrived, the other holds the reply back. Bundled resource arrays build an asset
 * playlist, and the FEED text builds a remote one. Saving and loading, and moving between tracks,
 * are then checked against these playlists.
 */
package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The test feed has three items, but the middle one has no enclosure, and the expansion test
     * expects only "One" and "Two" from it. The durations are worked by hand: 1:02:03 is 3600 +
     * 120 + 3 = 3723 seconds, and 4:05 is 240 + 5 = 245. Item two has no description, so its
     * itunes:summary is the text the test expects to see.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><image><title>Logo</title></image>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 02 Dec 2024 08:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://host/1.mp3\" length=\"9\" type=\"audio/mpeg\"/>"
            + "<itunes:author>Speaker</itunes:author><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>Two</title><itunes:summary>Summary two</itunes:summary>"
            + "<enclosure url=\"http://host/2.mp4\" type=\"video/mp4\"/><itunes:duration>4:05</itunes:duration></item>"
            + "</channel></rss>";

    /**
     * The Robolectric application is the context for resource lookups, the asset checks and the
     * private files the store writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The /slow handler counts this down as soon as the request reaches it, so the test knows
     * build() is blocked on the network before it calls cancel().
     */
    private final CountDownLatch slowEntered = new CountDownLatch(1);
    /**
     * Holds the /slow response for up to 10 seconds. It is only released in stopServer, so a
     * cancelled build cannot simply have waited for the reply.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; base is built from the bound port once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with a 302 and no body (length -1). The expansion test fetches the feed through
        // this path, so following redirects is part of what it covers.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/feed.xml");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/feed.xml", exchange -> send(exchange, 200, FEED));
        server.createContext("/missing", exchange -> send(exchange, 404, "gone"));
        server.createContext("/slow", exchange -> {
            slowEntered.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            send(exchange, 200, FEED);
        });
        // A cached thread pool keeps a request parked in /slow from blocking the other contexts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases any parked /slow handler first, so stopping the server does not leave that
        // thread waiting out its 10 seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * The exact body length is sent with the status, and closing the body stream in
     * try-with-resources completes the exchange.
     */
    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A one-track expander whose single entry has type "feed". Its title, description and type
     * arrays are given at different lengths than the track list.
     */
    private static Playlist.PlaylistExpander feedExpander(String url) {
        return new Playlist.PlaylistExpander("Podcast38647/podcast_playlist_1", "Show")
                .addTracks(new String[] { url }, new String[0], new String[0], new String[] { "feed" });
    }

    /**
     * dataPath and detailActivityClass are set before fromResources. The bundled-tracks test
     * expects folder to equal dataPath and activityName to be the class name without its package.
     */
    private Playlist audioPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.dataPath = "Audio584579/playlist_0";
        builder.detailActivityClass = "com.belbedex.Misharyrashidalafasy.Audio584579";
        return builder.fromResources(context, R.array.Audio584579_track_files, R.array.Audio584579_track_titles,
                R.array.Audio584579_track_descriptions, R.array.Audio584579_track_types).build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items)
            titles.add(item.title);
        return titles;
    }

    @Test
    public void bundledTracksBuildIntoAnAssetPlaylist() throws Exception {
        // Only the track arrays whose types include a feed count as expandable; the Audio584579
        // arrays are bundled assets only.
        assertFalse(Playlist.isExpandable(context, R.array.Audio584579_track_types, R.array.Audio584579_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast38647_track_types, R.array.Podcast38647_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast38648_track_types, R.array.Podcast38648_track_files));

        Playlist playlist = audioPlaylist();
        assertEquals(Arrays.asList("Track one", "Track two", "Track three"), titles(playlist));
        assertEquals("Audio584579/playlist_0", playlist.folder);
        assertEquals("Audio584579", playlist.activityName);
        assertEquals(0, playlist.getCurrentIndex());
        for (AudioItem item : playlist.items) {
            assertTrue(item.isAsset());
            // Each item's uri is resolved against the playlist folder, so folder + "/" + uri must
            // name an asset of non-zero length.
            assertTrue(context.getAssets().openFd(playlist.folder + "/" + item.uri).getLength() > 0);
        }
    }

    @Test
    public void feedExpansionFetchesItemsAndFailsToNull() throws Exception {
        // One asset track followed by one feed. Only one title is given for two tracks, and no
        // descriptions at all. The result is "Intro" followed by the feed's items that have
        // enclosures, at indexes 1 and 2.
        Playlist playlist = new Playlist.PlaylistExpander("Podcast38647/podcast_playlist_1", "Show")
                .addTracks(new String[] { "intro.mp3", base + "/moved" }, new String[] { "Intro" },
                        new String[0], new String[] { "asset", "feed" })
                .build();
        assertEquals(Arrays.asList("Intro", "One", "Two"), titles(playlist));
        AudioItem one = playlist.getItem(1);
        assertEquals("http://host/1.mp3", one.uri);
        assertEquals("First", one.description);
        assertEquals("Mon, 02 Dec 2024 08:00:00 +0000", one.date);
        assertEquals(3723, one.duration);
        assertEquals("Speaker", one.artist);
        assertEquals("Show", one.album);
        assertEquals(AudioItem.Type.REMOTE, one.type);
        AudioItem two = playlist.getItem(2);
        assertEquals("Summary two", two.description);
        assertEquals(245, two.duration);
        assertTrue(two.isVideo());

        // An HTTP 404 from the feed makes build() return null rather than a partial playlist.
        assertNull(feedExpander(base + "/missing").build());

        Playlist.PlaylistExpander slow = feedExpander(base + "/slow");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // build() runs on another thread, because it blocks until /slow answers.
        Future<Playlist> running = executor.submit(slow::build);
        assertTrue(slowEntered.await(10, TimeUnit.SECONDS));
        // cancel() is called while the response is still held by slowRelease. The asserts that
        // follow need build() to return null within 5 seconds, and isCancelled() to report true.
        slow.cancel();
        assertNull(running.get(5, TimeUnit.SECONDS));
        assertTrue(slow.isCancelled());
        executor.shutdown();
    }

    @Test
    public void playlistFileSavesAndLoads() throws Exception {
        Playlist playlist = audioPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
        // The loader below reads the same file name back. Its lastModifiedTimeMillisecs has to
        // match the value the saver recorded.
        saver.save(context, "Audio584579_playlist.json");

        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.load(context, "Audio584579_playlist.json");
        assertFalse(loader.hasFailed());
        assertEquals(saver.lastModifiedTimeMillisecs, loader.lastModifiedTimeMillisecs);
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(titles(playlist), titles(loaded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // shuffleMode was never set before saving, so this checks that the default SEQUENTIAL
        // survives the round trip.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
        assertEquals(playlist.activityClassName, loaded.activityClassName);
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);

        // A private file holding text that is not JSON. load() marks this as failed without
        // throwing.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());

        Playlist.PlaylistStore missing = new Playlist.PlaylistStore();
        try {
            // A file that does not exist is different: load() throws FileNotFoundException, and
            // hasFailed() still reports true afterwards.
            missing.load(context, "missing.json");
            fail("FileNotFoundException expected");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
    }

    @Test
    public void moveNextAndPreviousFollowOrderAndRepeat() {
        Playlist playlist = audioPlaylist();
        playlist.setCurrentIndex(2);
        // Under the builder's default repeat mode, a MANUAL move from the last track (2) wraps to
        // 0, and previous() from 0 wraps back to 2.
        playlist.moveNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // An AUTOMATIC move from the last track ends the playlist at index -1, and the next
        // AUTOMATIC move starts again at 0.
        playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps AUTOMATIC moves on the same track, but a MANUAL move still advances.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // In shuffle mode, moves follow shuffledItems, here the order 2, 0, 1. Starting from 0,
        // the next is 1; under ALL_TRACKS it wraps to 2, then 0, then 1. So the visited array is
        // {1, 2, 0, 1}. previous() from 1 goes back to 0. From 2, which is first in the shuffled
        // order, it wraps to 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        int[] visited = new int[4];
        for (int i = 0; i < visited.length; i++) {
            playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC);
            visited[i] = playlist.getCurrentIndex();
        }
        assertArrayEquals(new int[] { 1, 2, 0, 1 }, visited);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
