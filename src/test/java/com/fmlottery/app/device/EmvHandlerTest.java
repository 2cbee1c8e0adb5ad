/*
 * Runs EMV card transactions through SimEmvTerminal over a SimTerminal, recording every listener
 * callback in one string. Each transaction starts with addCardHandler and a CardEvent built by
 * sale; results are then read through getters. Their order matters: the PAN sequence number
 * appears only after the error code has been read. Other tests cover the kernel's response
 * counter, a card read through PosDevice, and a refused handshake.
 */
package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.CommandCodes;
import app.device.PosDevice;
import app.device.emv.CardEvent;
import app.device.emv.EmvAidParams;
import app.device.emv.EmvFlags;
import app.device.emv.EmvListener;
import app.device.emv.EmvResult;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.terminal.SimCard;
import stubs.terminal.SimEmvTerminal;
import stubs.terminal.SimTerminal;

/** EMV transactions: EMVHandler with the stand-in kernel (libJNIEMV) and terminal. */
@RunWith(RobolectricTestRunner.class)
public class EmvHandlerTest {
    private SimTerminal terminal;
    private SimEmvTerminal emv;
    /**
     * Listener callbacks append here in call order, so one string comparison checks the whole
     * sequence.
     */
    private final StringBuilder events = new StringBuilder();

    @Before
    public void setUp() {
        terminal = new SimTerminal(RuntimeEnvironment.getApplication());
        emv = new SimEmvTerminal(RuntimeEnvironment.getApplication(), terminal);
        emv.addListener(new EmvListener() {
            public boolean confirmCard() {
                return true;
            }
            public EmvResult getOnlineInfo() {
                events.append("online ");
                // Every online request is answered as approved.
                return new EmvResult(EmvFlags.ONLINE_APPROVED, "3030", "1122334455667788", null);
            }
            // Records the PIN type asked for and always gives the same PIN.
            public String getValue(int pinType, int tryCount) {
                events.append("pin ").append(pinType).append(' ');
                return "1234";
            }
            public void onApproved() {
                events.append("approved");
            }
            public void onReversal() {
                events.append("reversal ");
            }
            // Records how many applications were offered and takes the first.
            public int selectApp(List<String> apps) {
                events.append(apps.size()).append(" apps ");
                return 0;
            }
        });
    }

    private static CardEvent sale(long amount) {
        CardEvent event = new CardEvent();
        event.setTransactionType((byte) 0);
        // Forcing online makes the transaction take the online step, so getOnlineInfo is called.
        event.setForceOnline(true);
        event.setCurrencyCode("0840");
        event.setAmount(amount);
        event.setTransDate("250115");
        EmvAidParams visa = new EmvAidParams();
        visa.setAid("A000000003");
        // Partial matching lets this one AID prefix select both applications on the card, hence
        // the "2 apps" the listener sees.
        visa.setSelectFlag(EmvFlags.PARTIAL_MATCH);
        event.addAid(visa);
        return event;
    }

    @Test
    public void onlineTransactionGivesPanAndTrack2() {
        emv.addCardHandler(sale(1500));
        emv.getLastResponse();
        assertEquals(EmvFlags.STATUS_OK, emv.getErrorCode());

        assertEquals(SimCard.PAN, emv.getPan());
        // Track 2 comes back in hex-nibble form, with d where the magnetic form has =.
        assertEquals("4761739001010119d2512201123456789", emv.getTrack2());
        // two candidates, sorted by priority: the listener's first is VISA CREDIT
        assertEquals(SimCard.AID_CREDIT, emv.getTLVDataByTag(0x84));
        // Application choice, then an online PIN, the online request and the approval, in that
        // order.
        assertEquals("2 apps pin " + EmvFlags.CVM_ONLINE_PIN + " online approved", events.toString());
        assertEquals("Txn Online Approved!", emv.getMessage());
        assertEquals("40", emv.getTLVDataByTag(0x9f27)); // TC from the second GENERATE AC
        // The dump begins with tag 9F26 and its length byte, 08.
        assertTrue(emv.getTerminalDataDump().startsWith("9F2608"));
    }

    @Test
    public void posDeviceReadsTheCardThroughTheKernel() {
        PosDevice pos = PosDevice.getInstance(emv);
        try {
            assertEquals(SimCard.PAN, pos.readEmvCardData());
        } finally {
            // Releasing in finally keeps a failed read from leaving the device instance held for
            // later tests.
            pos.releaseInstance();
        }
    }

    @Test
    public void countsPastOneByte() {
        for (int i = 0; i < 256; i++) {
            emv.getLastResponse(); // the terminal's counter, lowest byte first
        }
        // Each call moves the counter by one, so 256 calls must reach 256 rather than wrap to 0
        // after 255.
        assertEquals(256, emv.counter);
    }

    @Test
    public void noPanSequenceNumberBeforeTheCardGivesOne() {
        emv.addCardHandler(sale(1500));
        // Right after the transaction, no sequence number is available yet.
        assertNull(emv.getPanSequenceNo());
        assertEquals(EmvFlags.STATUS_OK, emv.getErrorCode());
        // Once the error code has been read, the sequence number is present as three digits.
        assertEquals("001", emv.getPanSequenceNo());
    }

    @Test
    public void refusedHandshakeFailsTheKernelCheck() {
        terminal.refuse(CommandCodes.SHAKE_HAND);
        emv.addCardHandler(sale(1500));
        // With the handshake refused, the transaction ends with the kernel check failure.
        assertEquals(EmvFlags.SIGNATURE_CHECK_FAILED, emv.getErrorCode());
    }
}
