package com.teldetro.pos.license;

import android.util.Base64;

import java.util.regex.Pattern;

/**
 * Strict Base64 decoding: android.util.Base64 skips characters it does not know, so each form is
 * checked first and bad input throws IllegalArgumentException.
 */
final class Base64Url {
    private static final Pattern URL_SAFE = Pattern.compile("[A-Za-z0-9_-]*");
    private static final Pattern STANDARD = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    private Base64Url() { }

    /** URL-safe alphabet, no padding. */
    static byte[] decode(String value) {
        if (value == null || !URL_SAFE.matcher(value).matches() || value.length() % 4 == 1) {
            throw new IllegalArgumentException("Invalid Base64URL");
        }
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Standard alphabet with padding. */
    static byte[] decodeStandard(String value) {
        if (value == null || !STANDARD.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid Base64");
        }
        return Base64.decode(value, Base64.DEFAULT);
    }
}
