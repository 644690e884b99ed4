package app.archive;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password seed into AES key bytes. AesStringCipher encrypts and decrypts the stored
 * password with the same seed, so the derivation only has to give the same bytes for the same seed
 * on every run.
 */
public class KeyDeriver {
    public static byte[] deriveKey(byte[] seed, int len) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] key = new byte[len];
        int filled = 0;
        // Keys longer than one digest take further blocks of SHA-256(seed || counter).
        for (int counter = 0; filled < len; counter++) {
            digest.update(seed);
            digest.update((byte) counter);
            byte[] block = digest.digest();
            int count = Math.min(block.length, len - filled);
            System.arraycopy(block, 0, key, filled, count);
            filled += count;
        }
        return key;
    }
}
