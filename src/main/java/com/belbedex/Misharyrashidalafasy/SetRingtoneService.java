/*
 * Runs one request at a time on the IntentService worker thread. It reads an AudioItem, an
 * optional asset folder and a RingtoneManager type from the intent, then opens the track's bytes
 * from an asset, a URL or a local file. It writes those bytes into the matching public sound
 * directory through the media store, then points the system default for that type at the new row.
 * Every outcome, including exceptions, ends in exactly one local broadcast, so only receivers in
 * this process see it.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the default
 * ringtone, notification or alarm sound. Ends with RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.belbedex.Misharyrashidalafasy.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when setSound throws, so an exception is reported as BROADCAST_ERROR rather
        // than lost.
        boolean done = false;
        try {
            done = intent != null && setSound(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver whose filter names CATEGORY_DEFAULT will match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as -1, which matches none of the three types below, so the request
        // is refused.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        if (item == null || TextUtils.isEmpty(item.uri))
            return false;
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE)
            directory = Environment.DIRECTORY_RINGTONES;
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            return false;

        // For "folder/track02.wav" this is "track02.wav". The name becomes the display name or the
        // file name, so a file with the same name is reused or replaced.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name))
            name = "sound.mp3";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // The MIME type is looked up from the extension of the name. A name without a known
        // extension falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three IS_ flags is true, matching the chosen type. IS_MUSIC is false,
        // so the copy is not presented as a music track.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri row;
        // The source is opened before any media store write, so a missing asset or an unreachable
        // URL throws before a row or file is created.
        InputStream in = openSource(item, folder);
        try {
            // On Q and later, RELATIVE_PATH places the file in the chosen directory. The row must
            // exist first, because its bytes are written through the resolver's stream for that
            // row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (row == null)
                    return false;
                OutputStream out = resolver.openOutputStream(row);
                if (out == null)
                    return false;
                copy(in, out);
            } else {
                // Before Q, the file is written to the public directory directly and then
                // registered by its absolute DATA path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Any existing row for the same path is removed first, so setting the same file
                // again leaves one row, not a duplicate.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (row == null)
                    return false;
            }
        } finally {
            // The source is closed on every path, including the early returns and copy failures
            // above.
            in.close();
        }
        // Only reached once a row exists and its bytes have been written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
        return true;
    }

    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // With folder "Audio584579/playlist_0" and uri "track02.wav" the asset path is
        // "Audio584579/playlist_0/track02.wav". An empty folder uses the uri alone.
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        if (item.isRemote())
            return new URL(item.uri).openStream();
        Uri uri = Uri.parse(item.uri);
        // A "file:" uri is opened by its decoded path. Any other string is used as a path as it
        // is.
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /** Copies everything and closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies 8 KB at a time until read returns -1. The input stays open for the caller,
            // while the output is closed even when a read or write fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
