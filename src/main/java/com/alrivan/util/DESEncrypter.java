/*
 * Encrypts and decrypts byte arrays with single-key DES in ECB mode with PKCS7 padding, building a
 * fresh Cipher on each call. Both methods return null for a null or empty key and for any of the
 * caught cryptographic exceptions, so callers must check the result for null.
 */
package com.alrivan.util;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DESEncrypter {

    private static final String TAG = "DESEncrypter";

    static final String Algorithm = "DES/ECB/PKCS7Padding";

    static Cipher cipher = null;

    public static byte[] desEncrypt(byte[] bySrc, byte[] key) {
        byte[] bFinal = null;

        if (key == null || key.length == 0) {
            Log.d(TAG, "Encrypt key is empty");
            return bFinal;
        }

        // The key bytes are used as given. A key length the provider rejects surfaces as
        // InvalidKeyException and yields null.
        SecretKey deskey = new SecretKeySpec(key, Algorithm);
        try {
            Cipher cipher = Cipher.getInstance(Algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            bFinal = cipher.doFinal(bySrc);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "", e);
        }

        return bFinal;
    }

    public static byte[] desDecrypt(byte[] bySrc, byte[] key) {
        byte[] bFinal = null;

        if (key == null || key.length == 0) {
            Log.d(TAG, "Decrypt key is empty");
            return bFinal;
        }

        // Decrypting with the wrong key or with corrupted data normally fails the padding check;
        // that is logged and returns null instead of throwing.
        SecretKey deskey = new SecretKeySpec(key, Algorithm);
        try {
            Cipher cipher = Cipher.getInstance(Algorithm);
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            bFinal = cipher.doFinal(bySrc);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "", e);
        }

        return bFinal;
    }
}
