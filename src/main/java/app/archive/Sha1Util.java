/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters.
 */
package app.archive;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (byte aByte : bytes){

            int b = aByte;

            // high nibble first, then the low nibble
            b = (b >>> 4) & 0x0f;
            int i = 0;
            // The loop runs twice per byte: first for the high nibble, then, after b is reloaded,
            // for the low nibble, so 0x3C yields '3' then 'c'. The >>> shift and the mask keep a
            // negative byte's high nibble within 0 to 15.
            do {
                if (b >= 0 && b <= 9) {
                    b += '0';
                } else {
                    b -= 10;
                    b += 'a';
                }
                ret.append((char) (b));
                b = (aByte & 0xf);
            }
            while ((i++) < 1);
        }
        return ret.toString();
    }

    public static String sha1(final String text)
            throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        final MessageDigest md = MessageDigest.getInstance("SHA-1");

        byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);

        return toHex(md.digest());
    }
}
