/*
 * Single entry point that takes hex in and gives hex out; the key's byte length alone chooses DES
 * or triple DES.
 */
package app.device.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    private CryptoUtil() {
    }

    /**
     * Encrypts hex data with a hex key, ECB without padding, so the data must be whole 8-byte
     * blocks: DES for an 8-byte key, two-key triple DES (K1 K2 K1) for a 16-byte key. Returns hex.
     */
    public static String encrypt(String dataHex, String keyHex) throws Exception {
        byte[] key = HexUtil.hexToBytes(keyHex);
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else if (key.length == 16) {
            // The JCE's DESede wants a 24-byte key, so the first 8 bytes are copied again to the
            // end: K1 K2 becomes K1 K2 K1.
            byte[] k3 = new byte[24];
            System.arraycopy(key, 0, k3, 0, 16);
            System.arraycopy(key, 0, k3, 16, 8);
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
        } else {
            throw new IllegalArgumentException("Key must be 8 or 16 bytes, not " + key.length);
        }
        // hexToBytes throws on odd or non-hex input, and with NoPadding, data that is not a
        // multiple of 8 bytes makes doFinal throw IllegalBlockSizeException.
        return HexUtil.bytesToHex(cipher.doFinal(HexUtil.hexToBytes(dataHex)));
    }
}
