/*
 * Turns a stored category name into the text shown to users: a blank name falls back to
 * defaultIndex, and a plain positive number or a label followed by a bracketed number yields an
 * index. A positive index is shown through the localized category_format string; any other name is
 * shown as stored.
 */
package com.teldetro.pos.utils;

import android.content.Context;

import com.teldetro.pos.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoryDisplayHelper {

    /**
     * Matches one of three labels in any letter case, then digits in brackets, with optional
     * spaces around them; group 2 holds the digits.
     */
    private static final Pattern DEFAULT_CATEGORY_PATTERN = Pattern.compile(
            "^\\s*(หมวด|Category|ໝວດ)\\s*\\((\\d+)\\)\\s*$",
            Pattern.CASE_INSENSITIVE);

    public static String getDisplayName(Context context, String storedName, int defaultIndex) {
        int index = getDefaultCategoryIndex(storedName, defaultIndex);
        // An index of 0 or less, such as -1 for a custom name like "Drinks", keeps the stored
        // text.
        if (index > 0) {
            return context.getString(R.string.category_format, index);
        }
        return storedName;
    }

    private static int getDefaultCategoryIndex(String storedName, int defaultIndex) {
        if (storedName == null || storedName.trim().isEmpty()) {
            return defaultIndex;
        }
        try {
            int directIndex = Integer.parseInt(storedName.trim());
            if (directIndex > 0) return directIndex;
        } catch (NumberFormatException ignored) {
            // Not a plain number; try the "<label> (n)" form below.
        }

        Matcher matcher = DEFAULT_CATEGORY_PATTERN.matcher(storedName);
        if (!matcher.matches()) {
            return -1;
        }
        try {
            return Integer.parseInt(matcher.group(2));
        } catch (NumberFormatException ignored) {
            // The digits can exceed the int range, as in "Category (99999999999)", which falls
            // back to defaultIndex.
            return defaultIndex;
        }
    }
}
