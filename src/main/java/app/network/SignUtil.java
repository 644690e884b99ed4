package app.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signature. Callers concatenate the request fields in a fixed order (for example email +
 * version + mkey + nbtype) and send the digest as the "sign" parameter, so the server can
 * recompute it from the fields it receives.
 */
public class SignUtil {
    /**
     * Lowercase hex MD5 of the UTF-8 bytes, always 32 characters.
     */
    public static String sign(String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
