/*
 * Immutable outcome of a license check: a valid flag, an Error reason and a Thai message for the
 * user. Only results from valid() carry a payload.
 */
package com.teldetro.pos.license;

public final class LicenseValidationResult {
    public enum Error {
        NONE, EMPTY, INVALID_FORMAT, UNSUPPORTED_ALGORITHM, UNKNOWN_KEY,
        INVALID_SIGNATURE, INVALID_PAYLOAD, WRONG_PRODUCT, WRONG_MACHINE,
        NOT_YET_VALID, EXPIRED, REVOKED, CLOCK_ROLLBACK, MISSING_FEATURE
    }

    public final boolean valid;
    public final Error error;
    public final String thaiMessage;
    public final LicensePayload payload;

    private LicenseValidationResult(boolean valid, Error error, String thaiMessage,
                                    LicensePayload payload) {
        this.valid = valid;
        this.error = error;
        this.thaiMessage = thaiMessage;
        this.payload = payload;
    }

    /**
     * Valid results always carry Error.NONE.
     */
    public static LicenseValidationResult valid(LicensePayload payload) {
        return new LicenseValidationResult(true, Error.NONE, "License ใช้งานได้", payload);
    }

    public static LicenseValidationResult invalid(Error error, String thaiMessage) {
        return new LicenseValidationResult(false, error, thaiMessage, null);
    }

    /**
     * An already invalid result is returned as is, so it keeps its original error. A valid result
     * without the feature becomes MISSING_FEATURE with no payload.
     */
    public LicenseValidationResult requireFeature(String feature) {
        if (!valid || payload == null || payload.hasFeature(feature)) return this;
        return invalid(Error.MISSING_FEATURE,
                "License นี้ไม่มีสิทธิ์ใช้งานฟังก์ชัน " + feature);
    }
}
