package com.norretro.manager;

/**
 * Hex text to bytes and back, for the sensor protocol.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two hex digits a byte, either case; null for null or empty text.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        // An odd length drops the last digit: "0aF" gives the single byte 0x0a. A pair that is not
        // hex throws NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Always lower case, two digits a byte: {0x0a, -1} gives "0aff". data must not be null.
     */
    public static String encodeHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
