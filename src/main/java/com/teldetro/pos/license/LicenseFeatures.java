/*
 * Names the only feature claims LicenseVerifier keeps; they are upper case because claims are
 * upper-cased before comparison.
 */
package com.teldetro.pos.license;

public final class LicenseFeatures {
    public static final String SALE = "SALE";
    public static final String REPORT = "REPORT";
    public static final String STOCK = "STOCK";
    public static final String SYNC = "SYNC";

    private LicenseFeatures() { }
}
