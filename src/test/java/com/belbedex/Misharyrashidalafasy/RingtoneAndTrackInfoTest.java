package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndTrackInfoTest {
    private static final String P = "com.belbedex.Misharyrashidalafasy.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setsABundledTrackAsNotificationSound() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Playlist playlist = new Playlist.PlaylistExpander("Audio584579/playlist_0", "Audio").addTracks(
                new String[] {"track01.wav", "missing.wav"}, new String[] {"Track one", "Missing"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        service.onHandleIntent(ringtoneIntent(playlist, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(read(context.getAssets().open("Audio584579/playlist_0/track01.wav")),
                read(context.getContentResolver().openInputStream(row)));

        service.onHandleIntent(ringtoneIntent(playlist, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "ERROR", broadcasts.get(1));
    }

    @Test
    public void readsTheStreamHostsStatusPage() throws Exception {
        String[] page = {"<html><body>7,1,12,100,9,128,Song title, part two</body></html>"};
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Object[] got = streamInfo(stream);
            DownloadResult result = (DownloadResult) got[1];
            assertEquals(stream, got[0]);
            assertEquals("7 1 12 100 9 128 Song title, part two", result.currentListeners + " " + result.online
                    + " " + result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners
                    + " " + result.bitrate + " " + result.getDescription());
            assertEquals(null, got[2]);

            page[0] = "<html><body>Not a status page</body></html>";
            got = streamInfo(stream);
            assertSame(DownloadResult.empty(), got[1]);
            assertEquals(-1, got[2]);

            status[0] = 404;
            got = streamInfo(stream);
            assertSame(DownloadResult.empty(), got[1]);
            assertEquals(-3, got[2]);
        } finally {
            server.stop(0);
        }
    }

    private Intent ringtoneIntent(Playlist playlist, int index) {
        return new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", playlist.getItem(index))
                .putExtra(P + "AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Runs a StreamInfoTask; returns the uri and result it reported and its failure code (or null). */
    private static Object[] streamInfo(String stream) throws Exception {
        Object[] got = new Object[3];
        StreamInfoTask task = new StreamInfoTask(new TrackInfoHandler() {
            @Override
            public void onTrackInfoReceived(String uri, DownloadResult result) {
                got[0] = uri;
                got[1] = result;
            }

            @Override
            public void onDownloadStatus(String uri, int code) {
                got[2] = code;
            }
        });
        task.execute(stream);
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return bytes.toByteArray();
        }
    }
}
