package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService as the screens do (start intents and the bound API) and runs the
 * helper services it starts, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.belbedex.Misharyrashidalafasy.";
    private static final byte[] BODY = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        new Random(1).nextBytes(BODY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/moved/")) {
                exchange.getResponseHeaders().add("Location", "/audio/" + path.substring(7));
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/audio/") || path.startsWith("/page/")) {
                exchange.getResponseHeaders().add("Content-Type",
                        path.startsWith("/audio/") ? "audio/mpeg" : "Text/HTML; charset=utf-8");
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    /** Creates the service and binds to it as the screens' connections do. */
    private AudioCacheService bindCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        Object binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
    }

    /** The next started service of this type; starts of other services before it are skipped. */
    private Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        fail("not started: " + type.getSimpleName());
        return null;
    }

    private <T extends IntentService> T build(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs the next start of this helper service as the system would, then delivers broadcasts. */
    private void run(Class<? extends IntentService> type) {
        Intent intent = nextStarted(type);
        IntentService service = build(type);
        if (service instanceof FileDownloader) {
            ((FileDownloader) service).onHandleIntent(intent);
        } else if (service instanceof AudioCacheLoader) {
            ((AudioCacheLoader) service).onHandleIntent(intent);
        } else {
            ((AudioCacheSaver) service).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 500 && last(action) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last(action);
    }

    private Intent cacheIntent(String action, String key) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", key);
    }

    @Test
    public void downloadsThroughRedirectAutoplaysAnswersAlreadyInCacheAndDeletes() throws Exception {
        AudioCacheService service = bindCacheService();
        service.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        String key = base + "/moved/ep 1.mp3?x=1";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(cacheIntent("DOWNLOAD", key).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getState(key));
        assertFalse(shadowOf(service).isForegroundStopped());
        run(FileDownloader.class);

        String path = service.getFilePath(key);
        assertEquals(new File(app.getExternalFilesDir("audio_cache"), Integer.toHexString(key.hashCode()) + "_ep_1.mp3")
                .getAbsolutePath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getState(key));
        assertTrue(service.isDownloaded(key));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The second request leaves the foreground notification down and starts no download.
        assertTrue(service.startDownload(key, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getState(key));
        assertTrue(shadowOf(service).isForegroundStopped());
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(FileDownloader.class.getName()));
        }

        service.onStartCommand(cacheIntent("DELETE", key), 0, 2);
        assertEquals(key, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(key));
        assertEquals(CacheItem.CacheStatus.READY, service.getState(key));

        // A deletion that ends after the service is destroyed is still recorded in its map.
        String other = base + "/audio/ep 2.mp3";
        service.downloadFile(other, false);
        run(FileDownloader.class);
        String otherPath = service.getFilePath(other);
        received.clear();
        assertTrue(service.deleteCachedFile(other));
        controllers.remove(0).destroy();
        assertEquals(other, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(otherPath).exists());
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isDownloaded(other));
    }

    @Test
    public void failedAndCancelledDownloadsEndInErrorAndCancelled() throws Exception {
        AudioCacheService service = bindCacheService();
        service.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);

        String missing = base + "/missing.mp3";
        assertTrue(service.downloadFile(missing, false));
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getState(missing));
        assertEquals("HTTP 404 Not Found", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = base + "/page/ep.mp3";
        service.downloadFile(page, false);
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getState(page));
        assertEquals("Unacceptable content type: text/html", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getFilePath(page) + ".part").exists());

        String cancelled = base + "/audio/ep2.mp3";
        service.downloadFile(cancelled, false);
        Intent request = nextStarted(FileDownloader.class);
        service.cancelDownload(cancelled);
        FileDownloader downloader = build(FileDownloader.class);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getState(cancelled));
        assertFalse(new File(service.getFilePath(cancelled)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheSavedBySaveCacheComesBackAndMerges() throws Exception {
        AudioCacheService first = bindCacheService();
        first.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        String played = base + "/audio/played.mp3";
        String streamed = base + "/audio/streamed.mp3";
        first.downloadFile(played, false);
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        String path = first.getFilePath(played);
        Thread.sleep(5); // the next change must be later than the completed save
        first.setProgressAndState(played, 61000, CacheItem.CacheStatus.PAUSED);
        first.setProgressAndState(streamed, 5000, CacheItem.CacheStatus.STOPPED);
        AudioCacheService.saveCache(app, first);
        run(AudioCacheSaver.class);
        controllers.remove(0).destroy();
        AudioCacheService.putCache("audio_cache.dat", null);

        // A screen's own cache file: its download record of "other" survives the merge, while
        // the selected file's state and progress win.
        String other = base + "/audio/other.mp3";
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        screenCache.setProgressAndState(played, 1000, CacheItem.CacheStatus.STOPPED);
        screenCache.setFilePath(other, "/sdcard/other.mp3");
        screenCache.setFlag(other, true);
        screenCache.setProgressAndState(other, 3000, CacheItem.CacheStatus.DOWNLOADED);
        screenCache.save(app, "Podcast38648_cache.dat");

        AudioCacheService second = bindCacheService();
        second.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheStatus.PAUSED, second.getState(played));
        assertEquals(61000, second.getProgress(played));
        assertTrue(second.isDownloaded(played));
        assertEquals(path, second.getFilePath(played));
        assertEquals(CacheItem.CacheStatus.STOPPED, second.getState(streamed));
        assertEquals(5000, second.getProgress(streamed));
        assertFalse(second.isDownloaded(streamed));

        second.setProgressAndState(other, 9000, CacheItem.CacheStatus.PAUSED);
        second.loadAndMerge("Podcast38648_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals("Podcast38648_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(61000, second.getProgress(played));
        assertEquals(path, second.getFilePath(played));
        assertTrue(second.isDownloaded(other));
        assertEquals("/sdcard/other.mp3", second.getFilePath(other));
        assertEquals(9000, second.getProgress(other));
        assertEquals(CacheItem.CacheStatus.PAUSED, second.getState(other));
        assertEquals(5000, second.getProgress(streamed));
        File merged = app.getFileStreamPath("Podcast38648_cache.dat");
        for (int i = 0; i < 500 && merged.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(merged.exists());
        second.loadAndMerge("Podcast38648_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
