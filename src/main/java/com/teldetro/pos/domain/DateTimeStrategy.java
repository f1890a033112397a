package com.teldetro.pos.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The one clock format of stored records: "yyyy-MM-dd HH:mm:ss", local time.
 */
public class DateTimeStrategy {

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
