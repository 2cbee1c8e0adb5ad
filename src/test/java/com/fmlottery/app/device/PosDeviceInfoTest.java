/*
 * Checks PosDevice's identity, clock, buzzer, LED and display calls against the fields and
 * counters of the SimTerminal from TerminalCase. Calls that return raw hex are converted before
 * comparing; the others are compared as returned. silentDevice builds a terminal that drops every
 * command and waits zero seconds, so the no-reply paths run without delay.
 */
package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.PosDevice;
import app.device.util.HexUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.terminal.SimTerminal;


/** Device identity, clock, buzzer, LEDs and display through PosDevice. */
public class PosDeviceInfoTest extends TerminalCase {
    @Test
    public void readsSerialModelFirmwareAndBattery() {
        // Serial and firmware come back as hex and are converted to text; the model is already
        // text.
        assertEquals(terminal.serial, HexUtil.hexToString(pos.readDeviceSerial()));
        assertEquals(terminal.model, pos.readDeviceModel());
        assertEquals(terminal.firmware, HexUtil.hexToString(pos.readFirmwareVersion()));
        // readBatteryLevel gives the whole reply: status 00, then 85 %.
        assertEquals("0055", pos.readBatteryLevel());
    }

    @Test
    public void setsTheClock() {
        assertTrue(pos.setDeviceTime("250115103000"));
        // Only the first ten of the twelve digits are compared, because the seconds may move on
        // between setting and reading.
        assertTrue(pos.readDeviceTime().startsWith("2501151030"));
        assertFalse(pos.setDeviceTime("251315103000")); // month 13: refused
    }

    /** A terminal that never answers: each request times out at once. */
    private static PosDevice silentDevice() {
        // Overriding send to do nothing means no reply ever arrives.
        SimTerminal silent = new SimTerminal(RuntimeEnvironment.getApplication()) {
            @Override
            public void send(String command) {
            }
        };
        silent.setTimeoutSeconds(0);
        return new PosDevice(silent);
    }

    @Test
    public void noReplyToTheClockIsAFailure() {
        // With no reply, setting the clock reports failure rather than throwing.
        assertFalse(silentDevice().setDeviceTime("250115103000"));
    }

    @Test
    public void noReplyGivesNoRecord() {
        // Both record reads give null when nothing comes back.
        assertNull(silentDevice().readEmvRecord(null));
        assertNull(silentDevice().readTrackRecord(null));
    }

    @Test
    public void beepsLightsLedsAndShowsText() {
        assertTrue(pos.setBeepMode("02"));
        // The hex value "02" gives two beeps.
        assertEquals(2, terminal.beeps());
        assertTrue(pos.setLedState("05"));
        assertEquals(5, terminal.leds());
        assertTrue(pos.resetLedState());
        // "05" sets the LED state to 5, and resetting returns it to 0.
        assertEquals(0, terminal.leds());
        assertTrue(pos.showText(0, 2, "余额 12.00"));
        assertEquals("余额 12.00", terminal.lcdLine(2));
    }
}
