/*
 * Drives the launcher screen Audio584579 end to end under Robolectric, with AndroidHost standing
 * in for service start and bind. Each test launches the screen through the package's launch intent
 * and then steps the host so started services and binds are delivered. The helpers row, click,
 * menu and contextMenu act on real views and dialogs and then run pending main-thread work, so the
 * assertions read the resulting UI and service state. The tests cover playback controls, options
 * and row menus, track info, the permission flow for setting a sound, and state kept across a
 * relaunch.
 */
package com.belbedex.Misharyrashidalafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home screen Audio584579, started from the launcher with AudioService bound as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio584579Test {
    /**
     * Prefix for SetRingtoneService's extra keys, repeated here because those constants are
     * private.
     */
    private static final String P = "com.belbedex.Misharyrashidalafasy.";
    private AndroidHost host;
    private ActivityController<Audio584579> controller;
    private Audio584579 activity;

    @Before
    public void setUp() {
        // AudioCacheService is listed before AudioService, following AndroidHost's rule that a
        // service binding another in onCreate comes after it. A 60000 ms duration makes every
        // track read as "1:00".
        host = new AndroidHost(60000, AudioCacheService.class.getName(), AudioService.class.getName());
        launch();
    }

    @After
    public void tearDown() {
        // The screen's receivers stay with the process-wide LocalBroadcastManager until it is destroyed.
        controller.pause().stop().destroy();
        // Destroyed after the screen, so the services outlive their bound client, as on a device.
        host.destroy();
    }

    @Test
    public void opensOnTheBundledTracks() {
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        // The home screen is its own parent, so it has no Up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The three bundled tracks appear without playback or network.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track one", rowText(0, R.id.row_title));
        assertEquals("Track two", rowText(1, R.id.row_title));
        assertEquals("Track three", rowText(2, R.id.row_title));
        // Before any tap, the player bar shows the empty-state title.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveTheService() {
        row(1).performClick();
        // Delivers the start intent the click queued, so the service begins playing before the
        // assertions.
        host.step();
        AudioService service = host.audioService();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Track two", text(R.id.track_title));
        // 60000 ms formats as "1:00", and the seek bar range is the duration in milliseconds.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Only the playing row shows its indicator.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_indicator).getVisibility());
        // Advancing the fake clock by 1000 ms moves the current-time label to "0:01".
        host.idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Track three", text(R.id.track_title));
        // Index 2 is the third track, which next moved to from track two.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Track two", text(R.id.track_title));

        // A drag of the seek bar seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 30000 ms is both the player position and the "0:30" label.
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Repeat cycles from ONE_TRACK to ALL_TRACKS on successive clicks, with a toast naming
        // each mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Another row tapped while a track plays loads it and plays it from its start.
        row(0).performClick();
        host.step();
        assertTrue(service.isPlaying());
        assertEquals("track01.wav", service.getCurrentItem().uri);
        // A position under one second shows that the new track started from its beginning rather
        // than keeping track two's 30 s.
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("Track one", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSetsModesSharesAndStops() {
        row(0).performClick();
        host.step();
        AudioService service = host.audioService();
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        // Share starts a chooser-free ACTION_SEND whose text names the track playing now.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track one", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        // Stop reaches the service through a start intent, so a step is needed before checking its
        // state.
        host.step();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After a stop the time label returns to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoAndShareFromTheRowMenu() throws InterruptedException {
        contextMenu(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The info lookup first shows a ProgressDialog while its task works in the background.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = progress;
        // Up to 100 real 20 ms runs, about 2 s, waiting until a newer dialog replaces the progress
        // dialog as the latest one.
        for (int i = 0; (i < 100) && (info == progress); i++) {
            host.run(20);
            info = ShadowDialog.getLatestDialog();
        }
        assertTrue(info.isShowing());
        assertEquals("Track three", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder track three", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A bundled track with no artist tag hides the artist heading.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        // removeDialog(3) took the progress away (Robolectric's removeDialog forgets it without dismissing).
        assertNull(shadowOf(activity).getDialogById(3));

        contextMenu(1, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track two", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsSoundAsksForThePermissionsThenStartsTheService() {
        // Makes external storage read as mounted before the flow starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app see write-settings as denied, so it must ask before touching
        // the default ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the rationale flag set, the app shows its own reason dialog before the system's
        // permission prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // Without the write-settings grant: the app's dialog, then the system's settings screen.
        contextMenu(1, "Set as ringtone");
        assertEquals("To set a sound, allow this app to modify system settings.", dialogMessage());
        positiveButton();
        // The settings screen is started for a result, and the grant takes effect only when that
        // result comes back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result is delivered, so the app's check on return passes
        // and moves on to storage.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Without the storage permission: the app's reason, then the system's prompt.
        assertEquals("To set a sound, allow this app to save files.", dialogMessage());
        positiveButton();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the grant is recorded and the
        // callback is called with the request code the app used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The folder and the item uri are joined in openSource to find the asset.
        assertEquals("Audio584579/playlist_0", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("track02.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

        // Granted: the service starts at once.
        contextMenu(2, "Set as notification sound");
        // With both grants in place, the service intent is queued at once, without any dialog.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(host.app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        contextMenu(0, "Set as alarm sound");
        Intent alarm = shadowOf(host.app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("track01.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

        // A live stream is refused.
        ((EpisodeListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0).type = AudioItem.Type.STREAM;
        contextMenu(0, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        // A refused request queues no service start at all.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "h280dp")
    public void reopenedScreenKeepsThePlaylistAndTheListPosition() {
        row(1).performClick();
        host.step();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        // Lets the scroll and layout run before reading positions.
        host.idle(100);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A position above 0 proves the list really moved, so the later equality checks
        // restoration and not the default.
        assertTrue(first > 0);
        controller.pause().stop().destroy();
        // Runs the work queued by the teardown. The services stay alive, as they would once the
        // screen has gone.
        host.step();

        launch();
        list = activity.findViewById(R.id.recycler);
        // The relaunched screen restores the same first completely visible row.
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The screen shares the service's playlist, so the playing track shows at once.
        assertSame(host.audioService().getPlaylist().getItem(1), ((EpisodeListAdapter) list.getAdapter()).getItem(1));
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
    }

    private void launch() {
        // Resolves the launcher entry from the manifest, checking that Audio584579 is the home
        // screen.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audio584579.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and a visible layout, so the views are
        // measured before use.
        controller = Robolectric.buildActivity(Audio584579.class, intent).setup();
        activity = controller.get();
        // Delivers the starts and binds requested during creation, so the screen is connected to
        // AudioService.
        host.step();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Gives null, and so a NullPointerException here, for a row not currently laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Stepping after the click delivers any service start it queued along with its UI updates.
        host.step();
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails clearly if the item is absent from the toolbar menu, before trying to run it.
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** Long-presses the row and picks the entry of its context menu with this title. */
    private void contextMenu(int position, String title) {
        // The long press must report itself handled, which shows a context menu is attached to the
        // row.
        assertTrue(row(position).performLongClick());
        // The row's context menu appears as an AlertDialog list whose adapter holds MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry has that exact title.
        throw new AssertionError("no menu entry " + title);
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Reads the standard message view, so this works for the app's explanation dialogs.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void positiveButton() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
