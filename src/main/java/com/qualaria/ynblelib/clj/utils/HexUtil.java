/*
 * Converts bytes to lower-case hex text and parses it back. The two one-argument encoders give the
 * same output with no spaces.
 */
package com.qualaria.ynblelib.clj.utils;

/**
 * Bytes to hex text and back. A null array gives null rather than throwing, so it can be logged.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeHexStr(byte[] data) {
        return formatHexString(data, false);
    }

    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /**
     * Two lower-case digits a byte, with a space after each when addSpace is set.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // High nibble, then low, masked so that a negative byte still maps to two digits: -1
            // gives ff.
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
            if (addSpace) {
                sb.append(' ');
            }
        }
        // trim removes the space added after the last byte.
        return sb.toString().trim();
    }

    /**
     * Reads either case and skips white space; null gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        // White space is removed first, so "0A 1b" reads as four digits and gives the bytes 0x0A
        // and 0x1B; parseInt with radix 16 takes either case.
        String hex = hexString.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
