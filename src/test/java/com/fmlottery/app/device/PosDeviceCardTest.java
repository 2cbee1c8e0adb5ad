package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.CommandCodes;
import app.device.PosDevice;
import app.device.ResponseBuffer;
import app.device.util.HexUtil;

import org.junit.Test;

import stubs.terminal.SimCard;

/** Card number, magnetic tracks, APDUs and Mifare blocks through PosDevice. */
public class PosDeviceCardTest extends TerminalCase {
    private static final String PSE = "315041592e5359532e4444463031";
    @Test
    public void readsTheCardNumberAndTheMagneticTracks() {
        assertEquals(SimCard.PAN, pos.readCardNumber());
        String tracks = HexUtil.hexToString(pos.readTrackInfo());
        assertTrue(tracks, tracks.contains("\u001b\u0001" + SimCard.TRACK1 + "\u001b\u0002"
                + "4761739001010119=2512201123456789" + "\u001b\u0003"));
    }

    @Test
    public void readsTheCardNumberFromALongDirectoryRecord() {
        // a 73 template of 120 bytes puts the directory record in the long length form (70 81 ..)
        terminal.setDirectoryData("df0175" + repeat("00", 117));
        assertEquals(SimCard.PAN, pos.readCardNumber());
    }

    @Test
    public void writesTrack2Alone() {
        pos.writeMagneticCard(null, "4761739001010119=2512", null);
        String tracks = HexUtil.hexToString(pos.readTrackInfo());
        assertTrue(tracks, tracks.contains("\u001b\u0002" + "4761739001010119=2512" + "\u001b\u0003"));
    }

    @Test
    public void failedSelectGivesNoTransitCardNumber() {
        terminal.refuse(CommandCodes.CMD_APDU_STRING);
        assertEquals("", pos.readTransitCardNumber());
    }

    @Test
    public void unknownM1PasswordCommandIsAFailure() {
        assertFalse(pos.setCardPasswordChecked("ffffffffffff")); // the terminal does not know 7705
    }

    @Test
    public void readsTheTransitCardSerial() {
        assertEquals("123456", pos.readTransitCardInfo().get("serl"));
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    @Test
    public void exchangesApdus() {
        assertEquals(SimCard.ATR, pos.readCardNumberByIndex(0));
        String fci = pos.sendApdu(0, new ResponseBuffer(HexUtil.hexToBytes("00a40400"), (short) 14,
                HexUtil.hexToBytes(PSE), (short) 0));
        assertTrue(fci, fci.contains(PSE) && fci.endsWith("9000"));
        // length 0002, then the card's SW 6d00 (unknown instruction); the string form adds status and flags
        assertEquals("00026d00", pos.sendApdu(0, new ResponseBuffer(HexUtil.hexToBytes("00ee0000"), (short) 0, new byte[0], (short) 0)));
        assertEquals("00026d000000", pos.sendApduString(0, "00ee000000"));
    }

    @Test
    public void readsAnM1Block() {
        assertEquals("a1b2c3d408", pos.readM1Data()); // UID and SAK
        assertTrue(pos.selectM1Sector(PosDevice.cardTypeA, "01", "ffffffffffff"));
        assertEquals(HexUtil.stringToHex("FM L"), pos.readM1Block("02"));
        assertEquals(HexUtil.stringToHex("FM LOTTERY 2025!"), pos.readM1BlockData("02"));

        assertFalse(pos.selectM1Sector(PosDevice.cardTypeA, "01", "a0a1a2a3a4a5")); // wrong key A
        assertNull(pos.readM1Block("02"));
    }
}
