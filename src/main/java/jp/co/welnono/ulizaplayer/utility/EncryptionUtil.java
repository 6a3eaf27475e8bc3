/*
 * Generates random 16-byte AES keys and IVs, and runs AES in CBC mode with PKCS5 padding over
 * whole byte arrays. encryptAES and decryptAES share one helper that builds a fresh Cipher on each
 * call and turns any failure into a null result. Data must be decrypted with the same key and IV
 * that encrypted it.
 */
package jp.co.welnono.ulizaplayer.utility;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC for the HLS keys the app keeps on the storage.
 */
public final class EncryptionUtil {

    private static final String TAG = EncryptionUtil.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BYTES = 16;

    private EncryptionUtil() {
    }

    public static byte[] generateKey() {
        return randomBytes(KEY_BYTES);
    }

    public static byte[] generateIv() {
        return randomBytes(KEY_BYTES);
    }

    /** Null when it fails. */
    public static byte[] encryptAES(byte[] key, byte[] iv, byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    /** Null when it fails. */
    public static byte[] decryptAES(byte[] key, byte[] iv, byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] doFinal(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A null key or IV, a key that is not a valid AES length, or an IV that is not 16
            // bytes long fails here and ends in the null return; a wrong key on decryption usually
            // fails in doFinal instead.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.d(TAG, "AES failed", e);
            return null;
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
