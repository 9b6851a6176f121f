/*
 * Turns durations and byte counts into display text, with times fixed to US digits and sizes in
 * the platform's short file-size form.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and sizes.
 */
final class FormatUtils {

    private FormatUtils() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    static String formatMillis(int millis) {
        // Keeps whole seconds only; e.g. 3723000 ms gives 1:02:03 and 125000 ms gives 2:05.
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** pattern takes one size text. */
    static String formatBytes(Context context, long bytes, String pattern) {
        // The size text is placed into the caller's format string, so pattern needs exactly one
        // string slot.
        return String.format(pattern, Formatter.formatShortFileSize(context, bytes));
    }

    /** pattern takes two size texts: the bytes so far and the total. */
    static String formatBytesOfTotal(Context context, long bytes, long total, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    static int toKilobytes(long bytes) {
        // Truncates toward zero, e.g. 1536 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
