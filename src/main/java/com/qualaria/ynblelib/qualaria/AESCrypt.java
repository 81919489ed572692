/*
 * Encrypts and decrypts with AES in ECB mode without padding, so data must be whole 16-byte blocks
 * and the result keeps the input's length. Each call builds its own Cipher, so calls share no
 * state.
 */
package com.qualaria.ynblelib.qualaria;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The lock's cipher: AES-128 on whole 16-byte blocks without padding, so a frame keeps its length.
 */
public class AESCrypt {
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        // Data that is not a multiple of 16 bytes throws IllegalBlockSizeException here.
        return cipher.doFinal(data);
    }
}
