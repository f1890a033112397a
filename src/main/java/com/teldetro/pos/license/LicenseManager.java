/*
 * Keeps the installed license code in private preferences, together with the latest time it
 * verified successfully. It also holds one shared session result that feature checks read without
 * verifying again. install verifies a new code and stores it only if it is valid. startSession
 * re-verifies the stored code and replaces the session result, and clear wipes both. validate also
 * guards against the device clock being set back past the stored time.
 */
package com.teldetro.pos.license;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores the signed license code and the last verified time; the code is re-verified on every validation. */
public final class LicenseManager {
    private static final String PREFS = "pos_license_secure";
    private static final String KEY_CODE = "signed_license_code";
    private static final String KEY_LAST_TIME = "last_verified_utc";
    /**
     * Five minutes (300000 ms) of tolerance before a clock that is behind the stored time counts
     * as rolled back.
     */
    private static final long CLOCK_SKEW_MS = 5L * 60L * 1000L;
    /**
     * Volatile so a result written on one thread is seen by feature checks on others; it stays
     * null until install, startSession or clear sets it.
     */
    private static volatile LicenseValidationResult startupResult;

    private LicenseManager() { }

    /**
     * A failed verification is returned as is, and the stored code and session result stay
     * untouched.
     */
    public static LicenseValidationResult install(Context context, String licenseCode) {
        long now = System.currentTimeMillis();
        LicenseValidationResult result = new LicenseVerifier()
                .verify(licenseCode, MachineIdProvider.getMachineId(), now);
        if (result.valid) {
            // Store the code in its normalized JSON envelope form.
            try {
                String normalized = LicenseCodeNormalizer.normalize(licenseCode);
                // commit writes synchronously, so the code and time are on disk before the session
                // result is set; the time also starts the rollback baseline.
                preferences(context).edit().putString(KEY_CODE, normalized)
                        .putLong(KEY_LAST_TIME, now).commit();
                startupResult = result;
            } catch (Exception ignored) {
                return LicenseValidationResult.invalid(
                        LicenseValidationResult.Error.INVALID_FORMAT,
                        "QR Code ไม่ใช่ License ที่ถูกต้อง");
            }
        }
        return result;
    }

    /**
     * Call this before feature checks; until it runs, or after a failed run, hasFeature is false
     * for every feature.
     */
    public static LicenseValidationResult startSession(Context context) {
        startupResult = validate(context);
        return startupResult;
    }

    public static boolean isSessionApproved() {
        LicenseValidationResult result = startupResult;
        return result != null && result.valid;
    }

    public static LicenseValidationResult validate(Context context) {
        SharedPreferences preferences = preferences(context);
        long now = System.currentTimeMillis();
        long lastSeen = preferences.getLong(KEY_LAST_TIME, 0L);
        // Example: with lastSeen=1000000000, a now of 999600000 plus 300000 is below lastSeen, so
        // it is a rollback; a now of 999800000 passes. A lastSeen of 0 means no successful check
        // yet, so this check is skipped.
        if (lastSeen > 0L && now + CLOCK_SKEW_MS < lastSeen) {
            return LicenseValidationResult.invalid(
                    LicenseValidationResult.Error.CLOCK_ROLLBACK,
                    "ตรวจพบว่าเวลาของเครื่องถูกปรับย้อนหลัง กรุณาตั้งเวลาให้ถูกต้อง");
        }
        // If no code is stored, the empty default makes the verifier return EMPTY.
        LicenseValidationResult result = new LicenseVerifier()
                .verify(preferences.getString(KEY_CODE, ""), MachineIdProvider.getMachineId(), now);
        // The stored time only moves forward, so it records the latest successful check and runs
        // within the skew window cannot lower it.
        if (result.valid && now > lastSeen) {
            preferences.edit().putLong(KEY_LAST_TIME, now).apply();
        }
        return result;
    }

    /**
     * Reads only the cached session result; the context is not used and the stored code is not
     * checked again.
     */
    public static boolean hasFeature(Context context, String feature) {
        LicenseValidationResult result = startupResult;
        return result != null && result.valid && result.payload != null
                && result.payload.hasFeature(feature);
    }

    public static String storedCode(Context context) {
        return preferences(context).getString(KEY_CODE, "");
    }

    /**
     * After this, isSessionApproved and hasFeature return false until a new install or
     * startSession succeeds.
     */
    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
        startupResult = LicenseValidationResult.invalid(
                LicenseValidationResult.Error.EMPTY, "ยังไม่ได้ลงทะเบียน License");
    }

    /**
     * Goes through the application context so any Context reaches the same preferences file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
