/*
 * Static helpers for key and password material: SecureRandom filling, MD5-based key derivation,
 * AES wrappers over AESCrypt, and a chained table of 100 temporary password entries. genTempRand
 * reuses genCkey for each link, feeding each 16-byte digest into the next round.
 */
package com.qualaria.ynblelib.qualaria;

import com.qualaria.ynblelib.clj.utils.BleLog;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class YnBleUtils {

    public static void genRandomByteArray(byte[] bytes) {

        // Fills the caller's array in place; its length sets how many random bytes are produced.
        SecureRandom rand = new SecureRandom();

        rand.nextBytes(bytes);

    }


    public static byte[] genDeviceKey(String model, String mac) {
        String hashInputStr = model + mac;

        byte[] byteArray = new byte[hashInputStr.toCharArray().length];

        char[] charArray = hashInputStr.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            // Each char is narrowed to its low 8 bits, so only single-byte characters hash as
            // written.
            byteArray[i] = (byte) charArray[i];
        }

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md5.reset();

        // The result is the 16-byte MD5 of model followed by mac.
        return md5.digest(byteArray);
    }


    public static byte[] genCkey(byte[] devKey, byte[] seed) {

        byte[] byteArray = new byte[devKey.length + seed.length];

        // The hash input is devKey followed by seed, so swapping the arguments gives a different
        // key.
        System.arraycopy(devKey, 0, byteArray, 0, devKey.length);
        System.arraycopy(seed, 0, byteArray, devKey.length, seed.length);

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md5.reset();

        return md5.digest(byteArray);
    }

    public static byte[] aesEncrypt(byte[] key, byte[] data) {
        byte[] encrypt = null;
        try {
            // Any exception is logged and null is returned, so callers must check for null.
            encrypt = AESCrypt.encrypt(key, data);
        } catch (Exception e) {
            BleLog.e("decrypt GeneralSecurityException ");
        }
        return encrypt;
    }

    public static byte[] decryptResp(byte[] key, byte[] resp) {
        byte[] decrypt = null;
        try {
            decrypt = AESCrypt.decrypt(key, resp);
        } catch (Exception e) {
            BleLog.e("decrypt GeneralSecurityException ");
        }
        return decrypt;
    }

    /**
     * 产生100条临时MAC密码表，appRandom本身不会被修改。
     */
    public static List<YnBleTempPswRand> genTempRand(byte[] initVector, byte[] appRandom) {

        List<YnBleTempPswRand> ynBleTempPswRands = new ArrayList<YnBleTempPswRand>();

        byte[] ynTempPswRandByteArray = new byte[8];

        // The XOR covers only the shorter array's length.
        byte[] param1 = xorBetweenTwoByteArray(initVector, appRandom);
        // The copy keeps appRandom unchanged while its first 15 bytes are overwritten each round.
        byte[] param2 = appRandom.clone();

        for (int i = 0; i < 100; i++) {

            byte[] rand_16 = YnBleUtils.genCkey(param1, param2);

            // The upper 8 of the 16 digest bytes become the entry, turned into a hex string so the
            // reused buffer is not shared between entries.
            System.arraycopy(rand_16, 8, ynTempPswRandByteArray, 0, 8);

            YnBleTempPswRand ynTempPswRand = new YnBleTempPswRand();

            ynTempPswRand.setRand(HexUtil.formatHexString(ynTempPswRandByteArray));

            ynTempPswRand.setUsed(false);

            ynBleTempPswRands.add(ynTempPswRand);

            // Chaining: the next round hashes initVector XOR digest together with a buffer holding
            // the digest's first 15 bytes, while later bytes keep appRandom's values; appRandom
            // needs at least 15 bytes.
            param1 = xorBetweenTwoByteArray(initVector, rand_16);
            System.arraycopy(rand_16, 0, param2, 0, 15);

        }

        return ynBleTempPswRands;
    }

    /**
     * Example: with lengths 16 and 8 the result has 8 bytes.
     */
    private static byte[] xorBetweenTwoByteArray(byte[] byte1, byte[] byte2) {
        byte[] result = null;
        if (byte1.length > byte2.length) {
            result = new byte[byte2.length];
            for (int i = 0; i < byte2.length; i++) {
                result[i] = (byte) (byte1[i] ^ byte2[i]);
            }
        } else {
            result = new byte[byte1.length];
            for (int i = 0; i < byte1.length; i++) {
                result[i] = (byte) (byte1[i] ^ byte2[i]);
            }
        }
        return result;
    }


}
