/*
 * Fetches each queued URL into a .part file beside TO_PATH and renames it into place once
 * complete, reporting each stage as a local broadcast that carries all of the request's extras.
 * Requests run one at a time on the IntentService worker thread, but onStartCommand runs on the
 * main thread as each intent arrives. That lets a CANCEL land in the shared concurrent cancelledAt
 * map while an earlier download is still copying. The check before starting and the copy loop both
 * read that map, and a cancel applies only to requests stamped no later than it.
 */
package com.belbedex.Misharyrashidalafasy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time, in request order, into TO_PATH. Each request's extras are echoed in
 * its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR local broadcast.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.belbedex.Misharyrashidalafasy.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.belbedex.Misharyrashidalafasy.FileDownloader.broadcast.";
    private static final String EXTRA = "com.belbedex.Misharyrashidalafasy.extra.";

    /** Key to TIMESTAMP of the latest CANCEL for it. */
    static final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                // Recorded here, ahead of the queue; the CANCEL intent itself then also reaches
                // onHandleIntent, which ignores it.
                cancelledAt.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String key = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Covers requests that were cancelled while still waiting in the queue.
        if (isCancelled(key, timestamp)) {
            send(request, "CANCELLED");
            return;
        }
        send(request, "DOWNLOADING");
        // Bytes go to this side file first, so TO_PATH only ever receives a finished download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(key);
            // Redirects are followed by hand: a 3xx with a Location header is resolved against the
            // current URL, so relative targets work, up to five times. A sixth redirect, or a 3xx
            // without Location, falls through to the HTTP error below.
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < 5) {
                    url = new URL(url, location);
                    connection.disconnect();
                    continue;
                }
                if (code < 200 || code > 299) {
                    sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                break;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Drops parameters and case before matching, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    sendError(request, "Unacceptable content type: " + type);
                    return;
                }
            }
            // -1 when the server sends no length; the value is passed on unchanged in PROGRESS.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    // Checked before every read, so a cancel takes effect within one buffer; the
                    // partial file is removed before CANCELLED is sent.
                    if (isCancelled(key, timestamp)) {
                        out.close();
                        part.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    int count = in.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress broadcasts are throttled to one per 500 ms; the call after the loop
                    // always reports the final count.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            sendProgress(request, done, total);
            File target = new File(toPath);
            // Clears any older file at TO_PATH before the rename.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, including a failed rename, removes the partial file and reports the
            // exception's message, or its class text when there is no message.
            part.delete();
            sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String key, long timestamp) {
        Long cancelled = key != null ? cancelledAt.get(key) : null;
        // A cancel stamped at or after the request's TIMESTAMP stops it. For example, a cancel at
        // 100 stops a request stamped 90 but not one stamped 120 that was queued later.
        return cancelled != null && cancelled >= timestamp;
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the broadcast to its request by
        // FROM_URI or by any extra they supplied.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
