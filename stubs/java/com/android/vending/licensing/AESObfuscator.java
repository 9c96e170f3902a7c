// Stand-in for the unavailable Android licensing library: an Obfuscator using AES with a key derived from app id, device id and salt.
package com.android.vending.licensing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding obfuscator. The AES key is derived with PBKDF2WithHmacSHA1 from
 * applicationId + deviceId and the salt, so values only read back with the same three inputs.
 * Before encryption a fixed header and the storage key are prepended to the value; unobfuscate
 * checks both and throws {@link ValidationException} when they don't match. Results are
 * Base64 (no line wraps).
 */
public class AESObfuscator implements Obfuscator {
    private static final String UTF8 = "UTF-8";
    private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int KEY_ITERATION_COUNT = 1024;
    private static final int KEY_LENGTH_BITS = 256;
    private static final byte[] IV = {
            0x3a, (byte) 0x91, 0x0c, 0x57, (byte) 0xe2, 0x14, 0x6b, (byte) 0xd8,
            0x25, (byte) 0xa0, 0x4f, 0x73, (byte) 0x9e, 0x08, (byte) 0xc6, 0x31
    };
    /**
     * The library's header names its own package and class instead, so even a value decrypted
     * correctly would fail the header check here.
     */
    private static final String HEADER = "stub.AESObfuscator-1|";

    private final SecretKey mSecretKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        if (salt == null) {
            throw new IllegalArgumentException("salt must not be null");
        }
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            char[] password = (String.valueOf(applicationId) + String.valueOf(deviceId)).toCharArray();
            KeySpec keySpec = new PBEKeySpec(password, salt, KEY_ITERATION_COUNT, KEY_LENGTH_BITS);
            SecretKey derivedKey = factory.generateSecret(keySpec);
            mSecretKey = new SecretKeySpec(derivedKey.getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] plain = (HEADER + key + original).getBytes(UTF8);
            byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE).doFinal(plain);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        byte[] encrypted;
        try {
            encrypted = Base64.decode(obfuscated, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Value is not valid Base64", e);
        }

        String plain;
        try {
            plain = new String(createCipher(Cipher.DECRYPT_MODE).doFinal(encrypted), UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (GeneralSecurityException e) {
            // Bad padding or block size: not made by this obfuscator with these inputs.
            throw new ValidationException("Value could not be decrypted", e);
        }

        String marker = HEADER + key;
        if (!plain.startsWith(marker)) {
            throw new ValidationException("Header not found or key mismatch for " + key);
        }
        return plain.substring(marker.length());
    }

    private Cipher createCipher(int mode) throws GeneralSecurityException {
        // A new Cipher per call keeps the obfuscator safe to share between threads.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, mSecretKey, new IvParameterSpec(IV));
        return cipher;
    }
}
