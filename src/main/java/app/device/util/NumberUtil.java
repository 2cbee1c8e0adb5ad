/*
 * Static helpers for fixed-width fields in terminal replies, plus amount formatting; none of them
 * checks bounds, so an offset or length past the array throws ArrayIndexOutOfBoundsException.
 */
package app.device.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Number fields inside terminal replies. */
public final class NumberUtil {
    private NumberUtil() {
    }

    /** length bytes from offset as text, one character a byte, with trailing NUL bytes dropped. */
    public static String bytesToString(byte[] bytes, int offset, int length) {
        int end = offset + length;
        // Only trailing NULs are trimmed: the bytes 'A' 'B' 0 0 give "AB", but a NUL in the middle
        // is kept.
        while (end > offset && bytes[end - 1] == 0) {
            end--;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
    }

    /** An unsigned integer of length bytes (at most 4), most significant first. */
    public static int readIntBigEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Bytes 01 02 give 0x0102, which is 258.
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    /** An unsigned integer of length bytes (at most 4), least significant first. */
    public static int readIntLittleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        // The same bytes read from the last one backwards: 01 02 gives 0x0201, which is 513.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    /** Two decimals, a point as separator: 12.5f gives "12.50". */
    public static String formatAmount(float amount) {
        // Locale.US keeps the point whatever the device locale; rounding is that of the float
        // value.
        return String.format(Locale.US, "%.2f", amount);
    }
}
