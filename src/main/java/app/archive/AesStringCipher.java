/*
 * Encrypts and decrypts strings with AES under a key built from a seed string, and passes the
 * ciphertext around as uppercase hex. encrypt and decrypt both turn the seed into raw key bytes
 * through seedToKey. On API level 24 and above, seedToKey uses deriveKey; below that, it uses a
 * seeded KeyGenerator. Text must therefore be decrypted on a path that builds the same key it was
 * encrypted with. The hex helpers are public and also serve plain string-to-hex conversion.
 */
package app.archive;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesStringCipher {
    private static final int keyBits = 128;
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * 128 bits gives 16 bytes, the size that deriveKey asks KeyDeriver.deriveKey to produce.
     */
    private static final int keyLength = keyBits / 8;// we will use this size (in bytes) of the AES key
    private static SecretKey deriveKey(String password, int keySizeInBytes)
    {
        byte[] keyBytes = password.getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(KeyDeriver.deriveKey(keyBytes, keySizeInBytes), "AES");
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Shifting and masking give each nibble as a value from 0 to 15, so a negative byte still
        // maps correctly: 0xAF (-81) gives 10 and then 15, which appends "AF".
        sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(
                HEX_DIGITS.charAt(b & 0x0f));
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
      byte[] rawKey = seedToKey(seed);

      byte[] enc= hexToBytes(encrypted);
      byte[] result = decryptBytes(rawKey, enc);
      // encrypt reads cleartext with getBytes() and this line rebuilds the string with the
      // platform default charset, so a round trip matches only when both run under the same
      // default charset.
      String str = new String(result);
      return str;
    }

    private static byte[] decryptBytes(byte[] raw, byte[] encrypted) throws Exception {
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      byte[] decrypted = cipher.doFinal(encrypted);
      return decrypted;
    }


    public static String encrypt(String seed, String cleartext) throws Exception {
       byte[] rawKey = seedToKey(seed);

      byte[] result = encryptBytes(rawKey, cleartext.getBytes());
      return bytesToHex(result);
    }

    private static byte[] encryptBytes(byte[] raw, byte[] clear) throws Exception {
      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      byte[] encrypted = cipher.doFinal(clear);
      return encrypted;
    }

    private static byte[] seedToKey(String seed) throws Exception {
        // Both branches return raw key bytes, which encryptBytes and decryptBytes then wrap as an
        // AES key spec.
        if (Build.VERSION.SDK_INT >= 24) {
            return deriveKey(seed, keyLength).getEncoded();
        } else {
            return seedToKeyLegacy(seed.getBytes());
        }
    }

  private static byte[] seedToKeyLegacy(byte[] seed) throws Exception {
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
    sr.setSeed(seed);
    // keyBits makes the generated key 128 bits, so getEncoded returns 16 bytes, the same length as
    // the derived path.
    kgen.init(keyBits, sr);
    SecretKey skey = kgen.generateKey();
    byte[] raw = skey.getEncoded();
    return raw;
  }
  public static byte[] hexToBytes(String str) {
    // Each byte takes two hex digits, and an odd trailing digit is dropped: "ABC" gives one byte.
    // Parsing "80" yields 128, which the byte cast wraps to -128. A non-hex digit makes
    // Integer.valueOf throw NumberFormatException.
    int len = str.length() / 2;
    byte[] buffer = new byte[len];
    for (int i=0; i<len; i++) {
      buffer[i] = (byte) Integer.valueOf(str.substring(i*2,i*2+2),16).intValue();
    }
    return buffer;
  }

  public static String hexToString(String hex) {
    return new String(hexToBytes(hex));
  }

  public static String stringToHex(String s) {
    return bytesToHex(s.getBytes());
  }

  public static String bytesToHex(byte[] buf) {
    // A null array yields an empty string instead of an exception. An empty array also yields "".
    if (buf == null)
      return "";
    StringBuffer result = new StringBuffer(2*buf.length);
    for (int i = 0; i < buf.length; i++) {
      appendHex(result, buf[i]);
    }
    return result.toString();
  }

}
