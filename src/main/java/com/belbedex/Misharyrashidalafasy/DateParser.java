/*
 * Tries a fixed list of date formats in order, from full RSS timestamps down to a bare year, and
 * returns the first parse that consumes the whole trimmed text.
 */
package com.belbedex.Misharyrashidalafasy;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of feeds and tags: RSS pubDate, ISO date-time in UTC, a plain date or a year.
 */
final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /** null for null, empty or unknown text. The first matching pattern wins. */
    static Date parse(String text) {
        if ((text == null) || (text.length() == 0)) return null;
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter is built per pattern and per call because SimpleDateFormat keeps
            // parse state and is not thread-safe; strict parsing rejects out-of-range fields such
            // as a thirteenth month.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Only the ISO pattern quotes its Z as a literal, which carries no zone, so UTC is set
            // here; the date-only and year patterns use the device's default zone.
            if (pattern.endsWith("'Z'")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // The whole text must match, so "2024-12-10" is not read as the year 2024.
            if ((date != null) && (position.getIndex() == trimmed.length())) return date;
        }
        return null;
    }
}
