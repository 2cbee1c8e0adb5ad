/*
 * Runs PosDevice against the fresh SimTerminal from TerminalCase. It covers loading keys into
 * slots, MACs, zero-padded block encryption and decryption, an ISO 9564 PIN block, and false or
 * null results when a key or the card is missing or a command is refused. Apart from the DES known
 * answer, expected values come from CryptoUtil.encrypt under the same work key, so the tests check
 * key choice, padding and format rather than the cipher.
 */
package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.CommandCodes;
import app.device.PosDevice;
import app.device.util.CryptoUtil;
import app.device.util.HexUtil;

import org.junit.Test;

import stubs.terminal.SimCard;

/** Keys, MAC and PIN through PosDevice, and commands the terminal refuses. */
public class PosDeviceSecurityTest extends TerminalCase {
    /**
     * 32 hex digits (16 bytes); loadWorkKey takes it again alongside each work key.
     */
    private static final String MASTER_KEY = "00112233445566778899aabbccddeeff";
    private static final String WORK_KEY = "0123456789abcdef";
    @Test
    public void loadsKeysAndComputesMacs() {
        assertTrue(pos.loadMasterKey(1, MASTER_KEY));
        assertTrue(pos.loadWorkKey(1, 1, MASTER_KEY, WORK_KEY));
        // DES known answer: key 0123456789abcdef, block "Now is t"
        assertEquals("3fa40e8a984d4815", pos.calculateMac("4e6f772069732074"));
        // With the slot named explicitly the MAC is the same, but upper-cased, where calculateMac
        // answers in lower case.
        assertEquals("3FA40E8A984D4815", pos.calculateMacWithKey(1, 0, "4e6f772069732074"));
    }

    @Test
    public void keepsWorkKeysInTheirSlots() throws Exception {
        String otherKey = "fedcba9876543210";
        assertTrue(pos.loadWorkKey(1, 1, MASTER_KEY, WORK_KEY));
        // The second argument is the slot. This key lands in 5, which calculateMacWithKey(5, ...)
        // reads below, and the key in slot 1 is left alone.
        assertTrue(pos.loadWorkKey(2, 5, MASTER_KEY, otherKey));
        assertEquals("3fa40e8a984d4815", pos.calculateMac("4e6f772069732074")); // work key 1 still
        // A one-block MAC equals that block encrypted under the key with CryptoUtil.
        assertEquals(CryptoUtil.encrypt("4e6f772069732074", otherKey).toUpperCase(), pos.calculateMacWithKey(5, 0, "4e6f772069732074"));
    }

    @Test
    public void padsBlocksToEncrypt() throws Exception {
        pos.loadWorkKey(1, 1, MASTER_KEY, WORK_KEY);
        // Four bytes are padded with zero bytes to one 8-byte block before encrypting.
        assertEquals(CryptoUtil.encrypt("0102030400000000", WORK_KEY), pos.sendEncryptedBlock("01020304"));
    }

    @Test
    public void padsBlocksToDecrypt() throws Exception {
        pos.loadWorkKey(1, 1, MASTER_KEY, WORK_KEY);
        // Decryption pads the same way, so encrypting its result must give back the padded
        // plaintext.
        assertEquals("0102030400000000", pos.sendEncryptedBlock(pos.sendDecryptedBlock("01020304")));
    }

    @Test
    public void encryptsTheEnteredPin() throws Exception {
        pos.loadWorkKey(1, 1, MASTER_KEY, WORK_KEY);
        terminal.keyInPin("1234");
        // ISO 9564 format 0: PIN field 041234ff.., PAN field 0000 + the 12 digits before the check digit
        byte[] block = HexUtil.hexToBytes("041234ffffffffff");
        byte[] pan = HexUtil.hexToBytes("0000" + SimCard.PAN.substring(3, 15));
        // XOR of the PIN field and the PAN field is the clear PIN block that PosDevice should
        // encrypt.
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        // The answer is a two-digit status, 00 on success, followed by the encrypted block in hex.
        assertEquals("00" + CryptoUtil.encrypt(HexUtil.bytesToHex(block), WORK_KEY), pos.startPinInput(30, SimCard.PAN));
        // The PIN keyed in above serves one entry only.
        assertEquals("03", pos.startPinInput(30, SimCard.PAN)); // nothing typed: timed out
    }

    @Test
    public void refusedCommandsTakeTheErrorPath() {
        assertFalse(pos.authenticateDevice()); // the code's keys are placeholders
        assertFalse(pos.verifyDevice());
        // No master key is loaded in this test, since each test gets a new terminal.
        assertFalse(pos.loadWorkKeyWithIndex(1, 1, WORK_KEY + "00000000")); // no master key
        assertNull(pos.calculateMac("0000000000000000")); // no work key
        // The terminal now rejects the beep command, which setBeepMode reports as false.
        terminal.refuse(CommandCodes.CMD_SET_BEEP);
        assertFalse(pos.setBeepMode("01"));
        terminal.removeCard();
        assertNull(pos.readCardNumber());
        assertNull(pos.readTrackInfo());
    }
}
