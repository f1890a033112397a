/*
 * Turns a license code in either of two text forms into JSON-envelope text for LicenseVerifier to
 * parse. Text starting with '{' is passed through trimmed, and its JSON is not parsed here. Any
 * other input must be exactly three non-empty, dot-separated Base64URL parts, which become the
 * payload, signature and keyId fields, with the algorithm fixed to the one LicenseVerifier
 * accepts.
 */
package com.teldetro.pos.license;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Converts the compact "payload.signature.keyId" Base64URL form into a JSON envelope;
 * input that is already a JSON envelope is returned unchanged.
 */
public final class LicenseCodeNormalizer {
    private static final Pattern BASE64_URL =
            Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern KEY_ID =
            Pattern.compile("[A-Za-z0-9_-]+");

    private LicenseCodeNormalizer() { }

    public static String normalize(String licenseCode) throws Exception {
        if (licenseCode == null) throw new IllegalArgumentException("License is empty");
        String value = licenseCode.trim();
        if (value.length() == 0) throw new IllegalArgumentException("License is empty");
        if (value.charAt(0) == '{') return value;

        int first = value.indexOf('.');
        int second = first < 0 ? -1 : value.indexOf('.', first + 1);
        // Example: "abc.def.k1" gives first=3, second=7 and length 10, so it passes. ".x.y" fails
        // first<=0, "a..y" fails second<=first+1 and "a.b." fails second>=length-1. "a.b.c.d"
        // fails because a third dot is found.
        if (first <= 0 || second <= first + 1 || second >= value.length() - 1 ||
                value.indexOf('.', second + 1) >= 0) {
            throw new IllegalArgumentException("Invalid compact license");
        }
        String payload = value.substring(0, first);
        String signature = value.substring(first + 1, second);
        String keyId = value.substring(second + 1);
        if (!BASE64_URL.matcher(payload).matches() ||
                !BASE64_URL.matcher(signature).matches() ||
                !KEY_ID.matcher(keyId).matches()) {
            throw new IllegalArgumentException("Invalid compact license characters");
        }

        // Callers see every failure above as IllegalArgumentException; the verifier reports it as
        // INVALID_FORMAT.
        JSONObject standardEnvelope = new JSONObject();
        standardEnvelope.put("payload", payload);
        standardEnvelope.put("signature", signature);
        standardEnvelope.put("algorithm", "ECDSA-P256-SHA256");
        standardEnvelope.put("keyId", keyId);
        return standardEnvelope.toString();
    }
}
