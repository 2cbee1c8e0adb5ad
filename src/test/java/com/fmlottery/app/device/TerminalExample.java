/*
 * Prints, without asserting, what one pass through the SDK returns: the device serial, the printer
 * capture and the card number through PosDevice, then an EMV sale through SimEmvTerminal with a
 * listener that accepts every prompt. The test fails only if a call throws.
 */
package com.fmlottery.app.device;

import app.device.PosDevice;
import app.device.emv.CardEvent;
import app.device.emv.EmvAidParams;
import app.device.emv.EmvFlags;
import app.device.emv.EmvListener;
import app.device.emv.EmvResult;
import app.device.util.HexUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.terminal.SimEmvTerminal;
import stubs.terminal.SimTerminal;

/**
 * The terminal SDK as a caller uses it, on the stand-in terminal of stubs/: the caller's channel
 * to the terminal (SimTerminal) handed to PosDevice, then one EMV sale through EMVHandler
 * (SimEmvTerminal, with the stand-in kernel libJNIEMV). It prints what the calls return.
 *   mvn -q test -Dtest=TerminalExample
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

    @Test
    public void run() {
        SimTerminal terminal = new SimTerminal(RuntimeEnvironment.getApplication());
        PosDevice pos = PosDevice.getInstance(terminal);
        System.out.println("serial:       " + HexUtil.hexToString(pos.readDeviceSerial()));
        pos.printText("FM LOTTERY");
        pos.sendLineFeed();
        System.out.println("printed:      " + terminal.printedHex());
        // Line feeds are escaped so the capture prints on one line.
        System.out.println("captured:     " + terminal.printedText().replace("\n", "\\n"));
        System.out.println("card number:  " + pos.readCardNumber());
        // Released before the EMV part, which builds SimEmvTerminal over the same terminal object.
        pos.releaseInstance();

        SimEmvTerminal emv = new SimEmvTerminal(RuntimeEnvironment.getApplication(), terminal);
        // Confirms the card and approves online. It answers every PIN request with 1234, whatever
        // the PIN type or try count, and picks the first application offered.
        emv.addListener(new EmvListener() {
            public boolean confirmCard() {
                return true;
            }
            public EmvResult getOnlineInfo() {
                return new EmvResult(EmvFlags.ONLINE_APPROVED, "3030", "1122334455667788", null);
            }
            public String getValue(int pinType, int tryCount) {
                return "1234";
            }
            public void onApproved() {
            }
            public void onReversal() {
            }
            public int selectApp(List<String> apps) {
                return 0;
            }
        });
        // A forced-online sale with one application ID; the listener above answers the prompts
        // while getErrorCode runs the transaction.
        CardEvent sale = new CardEvent();
        sale.setTransactionType((byte) 0);
        sale.setForceOnline(true);
        sale.setCurrencyCode("0840");
        sale.setAmount(1500);
        sale.setTransDate("250115");
        EmvAidParams visa = new EmvAidParams();
        visa.setAid("A000000003");
        visa.setSelectFlag(EmvFlags.PARTIAL_MATCH);
        sale.addAid(visa);
        emv.addCardHandler(sale);                 // handshake, kernel and applications
        emv.getLastResponse();                    // the transaction counter
        int code = emv.getErrorCode();            // runs the transaction
        // Any code other than STATUS_OK is printed as an error, together with the message.
        System.out.println("EMV sale:     " + (code == EmvFlags.STATUS_OK ? "ok, " : "error " + code + ", ") + emv.getMessage());
        System.out.println("PAN:          " + emv.getPan());
        System.out.println("track 2:      " + emv.getTrack2());
    }
}
