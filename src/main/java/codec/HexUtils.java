/*
 * Converts between byte arrays and hex text, with a colon-separated form for MAC addresses.
 */
package codec;

import java.util.Locale;

/**
 * Hex text and MAC address forms of byte arrays.
 */
public final class HexUtils {

    /** "AABBCC" or "aabbcc" gives {0xAA, 0xBB, 0xCC}. */
    public static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last character, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex with no separators, e.g. "AABBCCDDEEFF". */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed "FF".
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Upper-case hex pairs joined by colons, e.g. "AA:BB:CC:DD:EE:FF". */
    public static String bytesToMac(byte[] bytes) {
        // Adds a colon after every pair that is not at the end of the string; an empty array gives
        // an empty string.
        return bytesToHex(bytes).replaceAll("(..)(?!$)", "$1:");
    }
}
