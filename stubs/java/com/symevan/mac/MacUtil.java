/*
 * Stand-in for com.symevan.mac.MacUtil, the vendor library that computes the key block check
 * value PosDevice.verifyKbcv sends (its algorithm is not known). This one computes a triple-DES
 * CBC-MAC (two-key, zero IV) with javax.crypto: deterministic, but not the vendor's value.
 */
package com.symevan.mac;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MacUtil {
    private MacUtil() {
    }

    /**
     * @param macKey the 16-byte (or 8-byte) key the MAC is computed under
     * @param keyData the key header fields
     * @param keyBlock the key block
     * @return 8 bytes: the CBC-MAC of keyData and keyBlock, zero-padded to whole blocks
     */
    public static byte[] getKBCV(byte[] macKey, byte[] keyData, byte[] keyBlock) {
        byte[] key = new byte[24];
        for (int i = 0; i < 24; i++) {
            key[i] = macKey.length == 0 ? 0 : macKey[i % 16 % macKey.length];
        }
        int length = keyData.length + keyBlock.length;
        byte[] input = new byte[Math.max(8, (length + 7) / 8 * 8)];
        System.arraycopy(keyData, 0, input, 0, keyData.length);
        System.arraycopy(keyBlock, 0, input, keyData.length, keyBlock.length);
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = cipher.doFinal(input);
            byte[] mac = new byte[8];
            System.arraycopy(out, out.length - 8, mac, 0, 8);
            return mac;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
