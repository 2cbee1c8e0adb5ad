/*
 * Checks that print calls reach the terminal as one byte stream in call order: format commands,
 * text, line feeds and a raster image. The terminal keeps both the raw hex and a readable form, so
 * the same output is checked twice. The second test checks the print mode command and that missing
 * paper stops printing.
 */
package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.device.PosDevice;
import app.device.util.HexUtil;

import org.junit.Test;


/** Printing through PosDevice on the stand-in terminal. */
public class PosDevicePrintTest extends TerminalCase {
    @Test
    public void printsFormattedTextAndABitmap() {
        pos.setAlign(PosDevice.printAlignCenter);
        pos.setTextSize(PosDevice.printTextDoubleSize);
        pos.setFont(PosDevice.printFontNew);
        pos.printText("TICKET 0042");
        pos.sendLineFeed();
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        pos.printBitmap(bitmap);

        // The three format commands come first, then the text and two line feeds. The 16 by 2
        // image packs into 2 bytes per row over 2 rows, each count lowest byte first; each row's 8
        // black pixels give ff and the white rest 00.
        assertEquals("1b6101" + "1d2111" + "1b7481" + HexUtil.stringToHex("TICKET 0042") + "0a" + "0a"
                + "1d763000" + "0200" + "0200" + "ff00" + "ff00", terminal.printedHex());
        assertEquals("TICKET 0042\n\n[image 16x2]", terminal.printedText());
    }

    @Test
    public void setsThePrintModeAndChecksThePaper() {
        pos.setPrintMode(true, false, true);
        assertEquals("1b6305", terminal.printerCommands().get(1)); // bold + double width

        assertTrue(pos.checkPrinterPaper());
        terminal.setPaper(false);
        assertFalse(pos.checkPrinterPaper());
        pos.printText("NO PAPER");
        // Once paper is reported missing, the check fails and later text is not printed at all.
        assertEquals("", terminal.printedHex());
    }
}
