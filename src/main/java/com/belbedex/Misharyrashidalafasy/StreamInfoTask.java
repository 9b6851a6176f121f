/*
 * Runs on an AsyncTask worker. It builds the host's status page address from the stream uri,
 * fetches it with 10 s timeouts and parses one line into a DownloadResult. Every failure path goes
 * through fail, which records a code and returns the empty result. On the main thread,
 * onPostExecute first reports that code and then hands the result to the handler through
 * TrackInfoTask. The connection is always disconnected.
 */
package com.belbedex.Misharyrashidalafasy;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream host's status page (7.html) into a DownloadResult. The page holds one line
 * of seven comma-separated fields: current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title (which may itself contain commas).
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * These negative codes are the ones TrackInfoHandler.onDownloadStatus documents. The field
     * failureCode stays 0 on success.
     */
    private static final int NOT_A_STATUS_LINE = -1;
    private static final int IO_ERROR = -2;
    private static final int BAD_HTTP_STATUS = -3;
    private static final int TIMEOUT_MILLISECS = 10000;
    private static final int MAX_BYTES = 8192;

    /** 0 while the page was usable, else the code passed to onDownloadStatus. */
    private volatile int failureCode;

    StreamInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        uri = params[0];
        // A null uri or one without scheme and host cannot name a status page, so no connection is
        // tried.
        Uri stream = (uri != null) ? Uri.parse(uri) : null;
        if (stream == null || stream.getScheme() == null || stream.getHost() == null)
            return fail(NOT_A_STATUS_LINE);
        String statusUrl = stream.getScheme() + "://" + stream.getHost()
                + (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return fail(BAD_HTTP_STATUS);
            String page = read(connection.getInputStream());
            // Tags are stripped, and the limit of 7 keeps later commas inside the title.
            // "<body>12,1,40,100,9,128,Song, Part 2</body>" gives a last field of "Song, Part 2".
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields means the page is not a status line.
            if (fields.length == 7) {
                int[] numbers = new int[6];
                try {
                    for (int i = 0; i < 6; i++)
                        numbers[i] = Integer.parseInt(fields[i].trim());
                    return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3],
                            numbers[4], numbers[5], fields[6].trim());
                } catch (NumberFormatException e) {
                    // not a status line
                }
            }
            return fail(NOT_A_STATUS_LINE);
        } catch (IOException e) {
            // Timeouts and read errors land here, since SocketTimeoutException is an IOException.
            return fail(IO_ERROR);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Reported before super.onPostExecute, so the handler sees the status code before
        // onTrackInfoReceived, as its contract states. The field is volatile because it is written
        // on the worker and read here on the main thread.
        if (failureCode != 0)
            handler.onDownloadStatus(uri, failureCode);
        super.onPostExecute(result);
    }

    private DownloadResult fail(int code) {
        failureCode = code;
        return DownloadResult.empty();
    }

    /** Reads at most MAX_BYTES as UTF-8. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[MAX_BYTES];
            int count;
            // Each read asks only for the room left. After 5000 bytes at most 3192 more are
            // requested, so the page is cut at MAX_BYTES and the rest is never read.
            while (bytes.size() < MAX_BYTES
                    && (count = in.read(buffer, 0, MAX_BYTES - bytes.size())) != -1)
                bytes.write(buffer, 0, count);
            // A multi-byte character cut at the limit decodes as a replacement character rather
            // than failing.
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
