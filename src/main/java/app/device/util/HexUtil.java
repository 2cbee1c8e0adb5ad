/*
 * Converts between hex text, bytes and one-byte-a-character strings; every method here goes
 * through hexToBytes or bytesToHex.
 */
package app.device.util;

import java.nio.charset.StandardCharsets;

/** Hex strings as the terminal protocol uses them: two digits a byte, written in lower case. */
public final class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /** Reads either case; spaces are ignored. An odd count or a non-hex digit throws. */
    public static byte[] hexToBytes(String hex) {
        // Spaces are removed before the length check, so "0A 1B" reads as two bytes.
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + s.length());
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for anything outside 0-9, a-f and A-F.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not hex: " + s.substring(2 * i, 2 * i + 2));
            }
            // "a7" gives hi 10 and lo 7, so the result is 0xa7, which is -89 as a Java byte.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Shifting a negative byte fills with sign bits, and & 0xf keeps only the nibble: -89
            // gives 'a' then '7'.
            sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    /** One byte a character (ISO-8859-1), so ASCII text gives its ASCII codes. */
    public static String stringToHex(String text) {
        // Characters above 0xFF cannot be encoded in ISO-8859-1 and come out as '?', 0x3f.
        return bytesToHex(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The reverse of stringToHex. */
    public static String hexToString(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.ISO_8859_1);
    }
}
