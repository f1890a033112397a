/*
 * Orders two sync timestamps given as text by parsing each one into a Date and comparing the
 * results. Parsing trims the text, drops a trailing "Z" and any numeric offset, pads or cuts the
 * fraction of a second to three digits, and then tries each pattern in LOCAL_PATTERNS in turn,
 * read as UTC. Offsets are removed, not applied, so "10:00:00+07:00" and "10:00:00Z" parse to the
 * same instant.
 */
package com.teldetro.pos.techicalservices.sync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SyncTimestamp {
    private static final String[] LOCAL_PATTERNS = new String[]{
            "yyyy-MM-dd HH:mm:ss.SSSSSSS",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss"
    };

    private SyncTimestamp() {
    }

    /**
     * A missing or unreadable value sorts before any readable one. A null server value against a
     * readable client value gives -1, and two unreadable values give 0.
     */
    public static int compare(String serverValue, String clientValue) {
        Date server = parse(serverValue);
        Date client = parse(clientValue);
        if (server == null && client == null) {
            return 0;
        }
        if (server == null) {
            return -1;
        }
        if (client == null) {
            return 1;
        }
        return server.compareTo(client);
    }

    static Date parse(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }

        String normalized = value.trim();
        if (normalized.endsWith("Z")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        int offsetStart = timezoneOffsetStart(normalized);
        // The search already starts at index 10, past the dashes of the yyyy-MM-dd date part, so
        // this test only fails when no sign was found (-1) or the sign sits at index 10 itself.
        if (offsetStart > 10) {
            normalized = normalized.substring(0, offsetStart);
        }

        // After this step ".1234567" becomes ".123" and ".5" becomes ".500".
        normalized = normalizeFraction(normalized);
        for (String pattern : LOCAL_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over, so the next pattern is tried, and null is returned when none fits.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(normalized);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static int timezoneOffsetStart(String value) {
        // Starting at index 10 skips the two dashes inside the date; when both signs occur, the
        // earlier one wins.
        int plus = value.indexOf('+', 10);
        int minus = value.indexOf('-', 10);
        if (plus < 0) {
            return minus;
        }
        if (minus < 0) {
            return plus;
        }
        return Math.min(plus, minus);
    }

    /**
     * Everything after the first dot is treated as the fraction, so this has to run after the
     * offset has been cut off.
     */
    private static String normalizeFraction(String value) {
        int dot = value.indexOf('.');
        if (dot < 0) {
            return value;
        }
        String fraction = value.substring(dot + 1);
        if (fraction.length() > 3) {
            fraction = fraction.substring(0, 3);
        }
        while (fraction.length() < 3) {
            fraction = fraction + "0";
        }
        return value.substring(0, dot + 1) + fraction;
    }
}
