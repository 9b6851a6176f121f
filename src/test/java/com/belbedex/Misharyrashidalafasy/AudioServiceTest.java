package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService playing the bundled Audio584579 tracks (3 s each under the host stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.belbedex.Misharyrashidalafasy.";
    private AndroidHost host;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AndroidHost(3000);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        IBinder binder = host.service(AudioService.class.getName())
                .onBind(new Intent(host.app, AudioService.class));
        service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.dataPath = "Audio584579/playlist_0";
        playlist = expander.fromResources(host.app, R.array.Audio584579_track_files,
                R.array.Audio584579_track_titles, R.array.Audio584579_track_descriptions,
                R.array.Audio584579_track_types).build();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void playsEachTrackInTurnAndStopsAfterTheLast() {
        service.setPlaylist(playlist);
        command("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        AudioItem current = last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("track01.wav", current.uri);
        assertEquals("Track one", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        host.idle(2500);
        assertEquals(2, count("POSITION_CHANGED"));
        Intent tick = last("POSITION_CHANGED");
        assertEquals("track01.wav", tick.getStringExtra(P + "extra.FILE"));
        assertEquals(2000, tick.getIntExtra(P + "extra.SEEK_POSITION", -1));

        host.idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
        host.idle(6000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Stopped"), states());
        assertEquals("No track", service.trackTitle());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        service.setPlaylist(playlist);
        command("PLAY", 0);
        host.idle(1000);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        host.idle(5000);
        assertEquals(0, playlist.getCurrentIndex());
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getCurrentPosition());
        command("NEXT", -1);
        assertEquals(1, service.currentTrackIndex);
        assertEquals("track02.wav", service.getCurrentItem().uri);
        command("PREV", -1);
        command("PREV", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        command("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void repeatOneTrackAndAllTracks() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 2);
        host.idle(3000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.idle(3000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"),
                states());
    }

    @Test
    public void playForAnotherPlaylistWaitsForTheManagersLoad() throws Exception {
        new Playlist.PlaylistStore(playlist).save(host.app, "Audio584579_playlist.json");
        Intent load = Audio584579_PlaylistManager.createLoadIntent(host.app, "Audio584579_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.TITLE", "Track two")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(play);
        host.step();
        assertEquals("Track two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        for (int i = 0; i < 100 && !service.isPlaying(); i++)
            host.run(50);
        assertTrue(service.isPlaying());
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void errorsAreBroadcastWithTheirMessage() {
        command("PLAY", 0);
        assertEquals("No playlist", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        service.setPlaylist(playlist);
        command("PLAY", 3);
        assertEquals("Could not get the selected item", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        String url = "http://127.0.0.1:9/unreachable.mp3";
        Playlist remote = new Playlist.PlaylistExpander("Test/remote", "Remote").addTracks(
                new String[] {url}, new String[] {"Remote"}, new String[] {""}, new String[] {"remote"}).build();
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Host unreachable"));
        service.setPlaylist(remote);
        command("PLAY", 0);
        assertEquals("Error: Host unreachable", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(0, count("STATE_CHANGED"));
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, host.app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        host.app.startService(intent);
        host.step();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + action))
                count++;
        return count;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + action))
                found = intent;
        return found;
    }
}
