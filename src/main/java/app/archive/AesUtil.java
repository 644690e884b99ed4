/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. encrypt and decrypt convert strings to bytes and go through
 * encryptBytes or decryptBytes to crypt, which builds the key spec, IV and cipher on every call.
 * The key string's UTF-8 bytes are used directly as the AES key. The IV is the same for every
 * call, so the same plaintext and key always give the same Base64 output.
 */
package app.archive;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String charsetName = "UTF-8";
    /**
     * Its UTF-8 encoding is exactly 16 bytes, the AES block size that CBC requires for its IV. A
     * text of any other length makes cipher.init throw InvalidAlgorithmParameterException.
     */
    private static final String ivText = "A-16-Byte-String";

    private static byte[] crypt(byte[] contentBytes, byte[] keyBytes, int mode)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivText.getBytes(charsetName));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init throws InvalidKeyException unless keyBytes is 16, 24 or 32 bytes long. The key
        // string must encode to one of those lengths in UTF-8, for example 16 ASCII characters.
        cipher.init(mode, secretKeySpec, ivParameterSpec);

        // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte plaintext encrypts to 16 bytes and
        // a 16-byte plaintext to 32. When decrypting, a wrong key or altered data usually shows up
        // here as BadPaddingException.
        return cipher.doFinal(contentBytes);
    }

    private static byte[] decryptBytes(byte[] contentBytes, byte[] keyBytes)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {
        return crypt(contentBytes, keyBytes, Cipher.DECRYPT_MODE);
    }

    public static String decrypt(String ciphertext, String key)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {

        byte[] keyBytes = key.getBytes(charsetName);
        // DEFAULT decoding skips the line breaks that encrypt's DEFAULT encoding inserts.
        // Malformed Base64 makes decode throw IllegalArgumentException.
        byte[] contentBytes = Base64.decode(ciphertext, Base64.DEFAULT);
        byte[] decryptedBytes = decryptBytes(contentBytes, keyBytes);
        return new String(decryptedBytes, charsetName);
    }


    private static byte[] encryptBytes(byte[] contentBytes, byte[] keyBytes)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {

        return crypt(contentBytes, keyBytes, Cipher.ENCRYPT_MODE);
    }

    public static String encrypt(String plaintext, String key)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {

        byte[] keyBytes = key.getBytes(charsetName);
        byte[] contentBytes = plaintext.getBytes(charsetName);
        byte[] encryptedBytes = encryptBytes(contentBytes, keyBytes);

        // DEFAULT wraps lines every 76 characters and ends the text with a newline. Callers that
        // compare or embed the result must allow for these characters.
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }
}
