/*
 * Random hex from one shared SecureRandom.
 */
package app.device.util;

import java.security.SecureRandom;

public final class RandomUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /** digits random lower-case hex digits; 16 gives 8 random bytes. */
    public static String randomHex(int digits) {
        // An odd count rounds up to whole bytes and is then trimmed: 5 digits draw 3 bytes, whose
        // 6 digits are cut to 5.
        byte[] bytes = new byte[(digits + 1) / 2];
        RANDOM.nextBytes(bytes);
        return HexUtil.bytesToHex(bytes).substring(0, digits);
    }
}
