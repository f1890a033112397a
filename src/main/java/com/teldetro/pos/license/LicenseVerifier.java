/*
 * Checks a license code from start to finish and reports the first failure as a
 * LicenseValidationResult. The code is normalized into an envelope, its algorithm and keyId are
 * checked, and the key is loaded and confirmed to be 256-bit EC. The signature is then checked
 * over the decoded payload bytes. Only after that is the payload JSON parsed and checked in a
 * fixed order, so one license that breaks several rules always reports the earliest: format,
 * status, product, machine, issue time, type and expiry, then features. Any exception thrown along
 * the way becomes INVALID_FORMAT.
 */
package com.teldetro.pos.license;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LicenseVerifier {
    public static final String ALGORITHM = "ECDSA-P256-SHA256";
    public static final String PRODUCT = "POS_KAIDEE_ANDROID";
    /**
     * Tolerance of 300000 ms for an issuedAt a little ahead of the device clock.
     */
    private static final long CLOCK_SKEW_MS = 5L * 60L * 1000L;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Maps keyId to X.509-encoded public key bytes; copied at construction, so later changes to
     * the caller's map have no effect here.
     */
    private final Map<String, byte[]> publicKeys;

    public LicenseVerifier() {
        this(PublicKeyRegistry.all());
    }

    public LicenseVerifier(Map<String, byte[]> publicKeys) {
        this.publicKeys = new HashMap<String, byte[]>(publicKeys);
    }

    public LicenseValidationResult verify(String licenseCode, String expectedMachineId, long nowUtcMillis) {
        if (licenseCode == null || licenseCode.trim().length() == 0) {
            return invalid(LicenseValidationResult.Error.EMPTY, "ยังไม่ได้ลงทะเบียน License");
        }
        try {
            // Normalizer, JSON and required-field failures all throw, so they end up as
            // INVALID_FORMAT in the catch below.
            JSONObject envelope = new JSONObject(
                    LicenseCodeNormalizer.normalize(licenseCode));
            String encodedPayload = required(envelope, "payload");
            String encodedSignature = required(envelope, "signature");
            String algorithm = required(envelope, "algorithm");
            String envelopeKeyId = required(envelope, "keyId");

            if (!ALGORITHM.equals(algorithm)) {
                return invalid(LicenseValidationResult.Error.UNSUPPORTED_ALGORITHM,
                        "รูปแบบการเข้ารหัส License ไม่รองรับ");
            }
            // The key is chosen by the envelope's keyId, which is not signed; the check at 345
            // later requires the signed payload to name the same keyId.
            byte[] rawPublicKey = publicKeys.get(envelopeKeyId);
            if (rawPublicKey == null) {
                return invalid(LicenseValidationResult.Error.UNKNOWN_KEY,
                        "ไม่พบ Public Key สำหรับ keyId นี้");
            }

            // The signature covers exactly these decoded bytes, and the JSON below is parsed from
            // the same bytes, so nothing unsigned feeds the claims.
            byte[] signedBytes = Base64Url.decode(encodedPayload);
            byte[] signature = Base64Url.decode(encodedSignature);
            KeyFactory factory = KeyFactory.getInstance("EC");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(rawPublicKey));
            // Rejects keys that are not EC or whose curve field is not 256 bits.
            if (!(publicKey instanceof ECPublicKey) ||
                    ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize() != 256) {
                return invalid(LicenseValidationResult.Error.UNKNOWN_KEY,
                        "Public Key ไม่ใช่ ECDSA P-256");
            }
            // The JCA SHA256withECDSA algorithm expects the signature DER-encoded; a signature in
            // another encoding either fails or throws and becomes INVALID_FORMAT.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(signedBytes);
            if (!verifier.verify(signature)) {
                return invalid(LicenseValidationResult.Error.INVALID_SIGNATURE,
                        "ลายเซ็น License ไม่ถูกต้อง หรือข้อมูลถูกแก้ไข");
            }

            JSONObject json = new JSONObject(new String(signedBytes, UTF_8));
            // A missing or non-integer version throws, which gives INVALID_FORMAT rather than
            // INVALID_PAYLOAD.
            int version = json.getInt("version");
            String licenseId = required(json, "licenseId");
            String machineId = required(json, "machineId");
            String product = required(json, "product");
            // Upper-cased so "full" or "expire" still match the type checks below.
            String licenseType = required(json, "licenseType").toUpperCase(Locale.US);
            String issuedAt = required(json, "issuedAt");
            String expiresAt = optional(json, "expiresAt");
            String payloadKeyId = required(json, "keyId");
            // A missing, null or blank status counts as ACTIVE.
            String status = optional(json, "status");
            if (status == null) status = "ACTIVE";
            status = status.toUpperCase(Locale.US);
            // The customer is the first non-blank of customerName, then customer, then customerId;
            // customerId is required, so the parse throws if all three are absent.
            String customer = optional(json, "customerName");
            if (customer == null) customer = optional(json, "customer");
            if (customer == null) customer = required(json, "customerId");

            if (version != 1 || !envelopeKeyId.equals(payloadKeyId) ||
                    !isUuid(licenseId) || machineId.length() == 0) {
                return invalidPayload();
            }
            // Any status other than ACTIVE is reported as REVOKED.
            if (!"ACTIVE".equals(status)) {
                return invalid(LicenseValidationResult.Error.REVOKED, "License ถูกยกเลิกแล้ว");
            }
            if (!PRODUCT.equals(product)) {
                return invalid(LicenseValidationResult.Error.WRONG_PRODUCT,
                        "License นี้ไม่ใช่สำหรับ POS Kaidee Android");
            }
            // The machine check is exact and case-sensitive, and a null expected id always fails.
            if (expectedMachineId == null || !machineId.equals(expectedMachineId)) {
                return invalid(LicenseValidationResult.Error.WRONG_MACHINE,
                        "License นี้ใช้กับเครื่องอื่น ไม่ตรงกับ Machine ID");
            }
            Date issued = parseUtc(issuedAt);
            if (issued == null) return invalidPayload();
            // Example: with now=1000000 ms, an issue time up to 1300000 is accepted and 1300001 is
            // NOT_YET_VALID.
            if (issued.getTime() > nowUtcMillis + CLOCK_SKEW_MS) {
                return invalid(LicenseValidationResult.Error.NOT_YET_VALID,
                        "License ยังไม่ถึงเวลาเริ่มใช้งาน");
            }
            // FULL must have no expiresAt at all; EXPIRE needs a parseable one. The expiry gets no
            // skew allowance: a now equal to the expiry still passes, and one millisecond later it
            // fails.
            if ("FULL".equals(licenseType)) {
                if (expiresAt != null) return invalidPayload();
            } else if ("EXPIRE".equals(licenseType)) {
                Date expires = parseUtc(expiresAt);
                if (expires == null) return invalidPayload();
                if (nowUtcMillis > expires.getTime()) {
                    return invalid(LicenseValidationResult.Error.EXPIRED, "License หมดอายุแล้ว");
                }
            } else {
                return invalidPayload();
            }

            // A missing features array throws, giving INVALID_FORMAT. Unknown names are dropped
            // and duplicates collapse: [" sale", "SALE", "PRINT"] gives {SALE}. If nothing known
            // remains, the result is INVALID_PAYLOAD.
            JSONArray featureArray = json.getJSONArray("features");
            Set<String> features = new HashSet<String>();
            for (int i = 0; i < featureArray.length(); i++) {
                String feature = featureArray.getString(i).trim().toUpperCase(Locale.US);
                if (LicenseFeatures.REPORT.equals(feature) || LicenseFeatures.SALE.equals(feature) ||
                        LicenseFeatures.STOCK.equals(feature) || LicenseFeatures.SYNC.equals(feature)) {
                    features.add(feature);
                }
            }
            if (features.size() == 0) return invalidPayload();

            return LicenseValidationResult.valid(new LicensePayload(version, licenseId,
                    customer, machineId, product, licenseType, issuedAt, expiresAt,
                    status, payloadKeyId, features));
        } catch (Exception ignored) {
            return invalid(LicenseValidationResult.Error.INVALID_FORMAT,
                    "License Code ไม่ถูกต้องหรืออ่านข้อมูลไม่ได้");
        }
    }

    /**
     * Throws when the field is absent or blank, so callers treat both the same way.
     */
    private static String required(JSONObject json, String name) throws Exception {
        String value = json.getString(name).trim();
        if (value.length() == 0) throw new IllegalArgumentException(name);
        return value;
    }

    /**
     * Returns null for an absent key, a JSON null or a blank value, so callers need only one null
     * check.
     */
    private static String optional(JSONObject json, String name) throws Exception {
        if (!json.has(name) || json.isNull(name)) return null;
        String value = json.getString(name).trim();
        return value.length() == 0 ? null : value;
    }

    /**
     * A value counts as a UUID if UUID.fromString accepts it.
     */
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries the pattern with milliseconds first, then the one without; both are strict and in UTC.
     * A match must use the whole string, so trailing text makes the pattern fail. A new
     * SimpleDateFormat is made each time because instances are not thread-safe.
     */
    private static Date parseUtc(String value) {
        if (value == null) return null;
        String[] patterns = new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(value, position);
            if (parsed != null && position.getIndex() == value.length()) return parsed;
        }
        return null;
    }

    /**
     * One shared result for every payload that is malformed but still parseable.
     */
    private static LicenseValidationResult invalidPayload() {
        return invalid(LicenseValidationResult.Error.INVALID_PAYLOAD,
                "ข้อมูลภายใน License ไม่ครบถ้วนหรือไม่ถูกต้อง");
    }

    private static LicenseValidationResult invalid(LicenseValidationResult.Error error,
                                                   String message) {
        return LicenseValidationResult.invalid(error, message);
    }
}
