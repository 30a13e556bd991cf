/*
 * Stand-in for the digest part of the cluster maker's client library, which no registry serves.
 * Only the member the console calls; the cluster stand-in checks a digest by making it again.
 */
package io.galactica.digest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Digest {

    /**
     * Keyed digest of a user: "user:hex(HMAC-SHA256(key, user))". A null key counts as empty.
     */
    public static String generate(String user, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] secret = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, "HmacSHA256"));
            StringBuilder sb = new StringBuilder(user).append(':');
            for (byte b : mac.doFinal(user.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
