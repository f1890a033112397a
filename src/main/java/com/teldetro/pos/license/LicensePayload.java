/*
 * Immutable claims of a license whose signature and fields have passed LicenseVerifier. The
 * verifier builds it through the package-private constructor, and LicenseManager's feature gating
 * asks it for claims through hasFeature.
 */
package com.teldetro.pos.license;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LicensePayload {
    public final int version;
    public final String licenseId;
    public final String customer;
    public final String machineId;
    public final String product;
    public final String licenseType;
    public final String issuedAt;
    /**
     * Null for FULL licenses; for EXPIRE it holds the raw UTC timestamp text the verifier parsed.
     */
    public final String expiresAt;
    public final String status;
    public final String keyId;
    public final Set<String> features;

    LicensePayload(int version, String licenseId, String customer, String machineId,
                   String product, String licenseType, String issuedAt, String expiresAt,
                   String status, String keyId, Set<String> features) {
        this.version = version;
        this.licenseId = licenseId;
        this.customer = customer;
        this.machineId = machineId;
        this.product = product;
        this.licenseType = licenseType;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.status = status;
        this.keyId = keyId;
        // The set is copied and wrapped, so later changes to the caller's set cannot alter the
        // payload's claims.
        this.features = Collections.unmodifiableSet(new HashSet<String>(features));
    }

    public boolean hasFeature(String feature) {
        // Null never matches. The name is upper-cased with Locale.US to match the stored
        // upper-case claims, so "sale" finds SALE whatever the device locale.
        return feature != null && features.contains(feature.toUpperCase(Locale.US));
    }
}
