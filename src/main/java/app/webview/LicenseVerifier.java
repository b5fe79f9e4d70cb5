/*
 * Derives and normalizes the 32-hex-character device ID and checks signed license strings of the
 * form content.signature against it. verifyLicense verifies an RSA SHA-256 signature over the
 * decoded content bytes. It then reads five |-separated fields: product tag, device ID, issue
 * time, expiry time and a UUID.
 */
package app.webview;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

public abstract class LicenseVerifier {

    // رقم الجهاز: أول 16 بايت من SHA-256 لمعرّف أندرويد، بالنظام الست عشري.
    public static String deriveDeviceId(String androidId) throws GeneralSecurityException {
        if (androidId == null || androidId.isEmpty()) {
            throw new GeneralSecurityException("No Android ID");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The product tag is hashed ahead of the Android ID. %02X turns 16 bytes into 32 uppercase
        // hex characters, which normalizeDeviceId accepts unchanged.
        byte[] encoded = digest.digest(("ZENNEVEL-QAQC-1:" + androidId).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            result.append(String.format(Locale.ROOT, "%02X", encoded[i] & 0xff));
        }
        return result.toString();
    }

    public static String normalizeDeviceId(String value) {
        // إزالة المسافات والرموز الفاصلة فقط، من دون أي استبدال أحرف ملتبسة.
        String id = (value == null ? "" : value.toUpperCase(Locale.ROOT)).replaceAll("[\\s-]", "");
        if (!id.matches("[0-9A-F]{32}")) {
            throw new IllegalArgumentException("Invalid device ID (32 hexadecimal characters)");
        }
        return id;
    }

    public static License verifyLicense(PublicKey publicKey, String licenseString, String contentDeviceId)
            throws GeneralSecurityException {
        if (licenseString == null || licenseString.length() > 8192) {
            throw new GeneralSecurityException("Invalid license");
        }
        // The -1 limit keeps empty parts, so "abc." yields two parts and then fails the signature
        // check, while "a.b.c" yields three and is rejected here.
        String[] parts = licenseString.replaceAll("\\s", "").split("\\.", -1);
        if (parts.length != 2) throw new GeneralSecurityException("Invalid format");
        try {
            byte[] content = Base64.getUrlDecoder().decode(parts[0]);
            byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(content);
            if (!verifier.verify(signature)) throw new GeneralSecurityException("Invalid signature");

            String[] fields = new String(content, StandardCharsets.UTF_8).split("\\|", -1);
            if (fields.length != 5 || !"ZENNEVEL-QAQC-1".equals(fields[0])
                    || !normalizeDeviceId(contentDeviceId).equals(fields[1])) {
                throw new GeneralSecurityException("Wrong product or device");
            }
            long issued = Long.parseLong(fields[2]);
            long expires = Long.parseLong(fields[3]);
            // The UUID field is checked only for format; its value is not returned.
            UUID.fromString(fields[4]);
            if (issued <= 0 || (expires != 0 && expires <= issued)) {
                throw new GeneralSecurityException("Invalid dates");
            }
            return new License(issued, expires);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Invalid license", error);
        }
    }
}
