package com.ctrip.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hex text helpers: MAC comparison and formatting, digest encoding, and the date format the key
 * server takes.
 */
public class HexEncoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * True when both hold the same hex digits, ignoring ":" and case; false when either is null.
     */
    public static boolean isEqual(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        return first.replace(":", "").equalsIgnoreCase(second.replace(":", ""));
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /**
     * "aabbccddeeff" or "aa:bb:cc:dd:ee:ff" both become "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMac(String mac) {
        String digits = mac.replace(":", "").toUpperCase(Locale.US);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            if (i > 0) {
                result.append(':');
            }
            result.append(digits, i, Math.min(i + 2, digits.length()));
        }
        return result.toString();
    }

    public static String encode(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return result.toString();
    }
}
