/*
 * Four constants, sent as bytes 0 to 3 in declaration order; reordering them changes the bytes
 * sent.
 */
package app.types;

/**
 * PosDevice.sendCardKeyCommand sends the ordinal as the key scheme byte. The schemes are the ones
 * PosDevice keeps a state key for: plain (Mpos_Plain_state), BPos, DUKPT and UnionPay.
 */
public enum KeyScheme {
    PLAIN, BPOS, DUKPT, UNIONPAY
}
