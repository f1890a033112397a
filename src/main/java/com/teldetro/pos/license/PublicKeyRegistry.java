/*
 * Holds the built-in verification public keys, keyed by keyId and decoded once when the class
 * loads. LicenseVerifier's default constructor copies this map.
 */
package com.teldetro.pos.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Embedded X.509 SubjectPublicKeyInfo keys, looked up by keyId.
 */
final class PublicKeyRegistry {
    private static final Map<String, byte[]> KEYS;

    static {
        Map<String, byte[]> keys = new HashMap<String, byte[]>();
        keys.put("pos-license-key-2026-01", Base64Url.decodeStandard(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEP92kaZunIR8d3os+S4x9m4Gfe" +
                "dBLlGjP6a14JVR74jWz9oxhENJCw1AI7UPwUoyvCOq1x+OeomhNzhF8iaGRpA=="
        ));
        // The map is read-only, so callers of all() cannot add or replace keys.
        KEYS = Collections.unmodifiableMap(keys);
    }

    private PublicKeyRegistry() { }

    static Map<String, byte[]> all() {
        return KEYS;
    }
}
