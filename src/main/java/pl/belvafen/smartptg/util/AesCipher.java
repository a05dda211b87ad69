/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, taking the key and IV directly
 * from the UTF-8 bytes of the given strings. Each instance creates one Cipher and reuses it for
 * every call. The key and iv buffers are instance fields that each call overwrites, so calls on
 * one instance from several threads would overwrite each other's key material. Only decryption is
 * public; the private transform handles both directions.
 */
package pl.belvafen.smartptg.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private enum CipherMode {
        ENCRYPT, DECRYPT
    }

    /**
     * Created once in the constructor and re-initialised by every transform call with that call's
     * key and IV.
     */
    Cipher cipher;
    /**
     * 32 bytes, so the key is always used as a 256-bit AES key, whatever the password length.
     */
    byte[] key = new byte[32];
    /**
     * 16 bytes, the AES block size that CBC requires for its IV.
     */
    byte[] iv = new byte[16];

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Throws when the platform has no AES/CBC/PKCS5Padding provider, so a failed construction
        // leaves no usable instance.
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    private String transform(String s, String password, CipherMode cipherMode, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        // The UTF-8 password and IV are cut to 32 and 16 bytes. Shorter values fill only the
        // start of the buffers and the rest is zero. For example, a 10-byte password fills
        // key[0..9].
        int passwordLen = password.getBytes("UTF-8").length;
        passwordLen = password.getBytes("UTF-8").length > this.key.length ? this.key.length : passwordLen;

        int ivLen = iv.getBytes("UTF-8").length;
        ivLen = iv.getBytes("UTF-8").length > this.iv.length ? this.iv.length : ivLen;

        // Zeroing is needed because the buffers outlive a call: without it, a shorter password or
        // IV would keep the tail bytes left over from the previous call.
        Arrays.fill(key, (byte) 0);
        Arrays.fill(this.iv, (byte) 0);
        System.arraycopy(password.getBytes("UTF-8"), 0, key, 0, passwordLen);
        System.arraycopy(iv.getBytes("UTF-8"), 0, this.iv, 0, ivLen);

        SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(this.iv);

        String result = "";

        if (cipherMode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] results = cipher.doFinal(s.getBytes("UTF-8"));
            // Base64.DEFAULT wraps the output into lines and ends it with a newline.
            result = Base64.encodeToString(results, Base64.DEFAULT);
        }

        if (cipherMode.equals(CipherMode.DECRYPT)) {
            // With a wrong key or IV, doFinal usually fails the padding check and throws
            // BadPaddingException.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // Base64.DEFAULT decoding ignores the line breaks that DEFAULT encoding inserts.
            byte[] decordedValue = Base64.decode(s.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = cipher.doFinal(decordedValue);
            result = new String(decryptedVal);
        }

        return result;
    }

    /**
     * The message must be Base64 ciphertext; password and iv are cut or zero-filled to 32 and 16
     * bytes, as transform does.
     */
    public String decrypt(String message, String password, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return transform(message, password, CipherMode.DECRYPT, iv);
    }
}
