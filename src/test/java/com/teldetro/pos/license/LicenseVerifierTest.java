/*
 * Checks that LicenseVerifier refuses codes it must refuse: codes whose shape or encoding is
 * wrong, a code signed by a key the app does not hold, and a code bound to another machine even
 * when its key is trusted. The helpers build a JSON payload, sign its UTF-8 bytes with
 * SHA256withECDSA using a P-256 key pair made inside the test, and join the base64url payload, the
 * signature and the key id with dots. The single test passes these codes first to the default
 * verifier and then to one built from a one-entry key map.
 */
package com.teldetro.pos.license;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

/** The licence check refuses codes it must refuse; no key that the app accepts is made here. */
@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {

    private static final String KEY_ID = "pos-license-key-2026-01";

    private static String b64(byte[] bytes) {
        // The URL-safe alphabet with no padding or line breaks keeps '+', '/', '=' and newlines
        // out of each segment, so the dots are the only separators in a code.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** A compact code signed by a key pair made for this test alone. */
    public static String code(KeyPair keys, String machineId) throws Exception {
        JSONObject payload = new JSONObject().put("version", 1)
                .put("licenseId", "0f8fad5b-d9cb-469f-a165-70867728950e").put("machineId", machineId)
                .put("product", LicenseVerifier.PRODUCT).put("licenseType", "FULL")
                .put("issuedAt", "2026-01-01T00:00:00Z").put("keyId", KEY_ID).put("customerName", "Shop")
                .put("features", new JSONArray().put("SALE"));
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keys.getPrivate());
        signature.update(bytes);
        // The signature covers exactly the bytes of the first segment, so any change to that
        // segment breaks it; the key id travels unsigned as the third segment.
        return b64(bytes) + "." + b64(signature.sign()) + "." + KEY_ID;
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Each call makes a new pair, so its private key exists only in this test process.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    @Test
    public void refusesMalformedForeignAndOtherMachineCodes() throws Exception {
        long now = System.currentTimeMillis();
        String machine = MachineIdProvider.getMachineId();
        LicenseVerifier app = new LicenseVerifier();
        // '+' is not in the URL-safe alphabet, so the middle segment fails to decode; the test
        // expects INVALID_FORMAT for that, just as it does for a code with two segments instead of
        // three.
        assertEquals(LicenseValidationResult.Error.INVALID_FORMAT, app.verify("abc.d+f." + KEY_ID, machine, now).error);
        assertEquals(LicenseValidationResult.Error.INVALID_FORMAT, app.verify("abc.def", machine, now).error);

        KeyPair foreign = keyPair();
        // This code is well formed and correctly signed, but the default verifier holds no
        // matching public key under KEY_ID, so the test expects INVALID_SIGNATURE.
        assertEquals(LicenseValidationResult.Error.INVALID_SIGNATURE, app.verify(code(foreign, machine), machine, now).error);

        // getEncoded gives the X.509 form of the foreign public key; with it trusted under KEY_ID
        // the signature passes, which leaves the machine id check as the only reason left to
        // refuse.
        LicenseVerifier trustsForeignKey = new LicenseVerifier(
                Collections.singletonMap(KEY_ID, foreign.getPublic().getEncoded()));
        assertEquals(LicenseValidationResult.Error.WRONG_MACHINE,
                trustsForeignKey.verify(code(foreign, "another-machine"), machine, now).error);
    }
}
