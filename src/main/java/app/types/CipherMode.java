/*
 * The enum has two constants, so the byte sent is always 0 or 1.
 */
package app.types;

/** PosDevice.sendKeyCommand sends the ordinal as the operation byte: 00 encrypt, 01 decrypt. */
public enum CipherMode {
    ENCRYPT, DECRYPT
}
