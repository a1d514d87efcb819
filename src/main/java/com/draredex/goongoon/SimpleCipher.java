/*
 * Encrypts text with AES/CBC/PKCS5Padding under a 16-byte key. encrypt returns the random IV
 * followed by the ciphertext. decrypt expects that layout Base64-encoded, so encrypt's output goes
 * through encodeBytes first, and both sides need the same key string and hashKey flag.
 */
package com.draredex.goongoon;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the stored fields under a key made from the given key string
 * (hashed with SHA-256 when hashKey is set); the random IV leads the encrypted bytes.
 */
public class SimpleCipher {
    private final SecretKeySpec key;

    public SimpleCipher(String key, boolean hashKey) {
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        try {
            // The checked exception from getInstance is wrapped, so the constructor declares none.
            raw = hashKey ? MessageDigest.getInstance("SHA-256").digest(raw) : raw;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The hashed or raw bytes are cut, or padded with zero bytes, to exactly 16 bytes.
        this.key = new SecretKeySpec(Arrays.copyOf(raw, 16), "AES");
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte text pads to 16 cipher bytes, so out holds 32 bytes with the IV first.
        byte[] out = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(data, 0, out, 16, data.length);
        return out;
    }

    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decrypt(String encoded) throws Exception {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
        // The first 16 bytes are the IV and the rest is ciphertext.
        return cipher.doFinal(bytes, 16, bytes.length - 16);
    }
}
