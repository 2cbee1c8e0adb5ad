package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.PosDevice;
import app.device.util.HexUtil;

import org.junit.Test;


/** Device identity, clock, buzzer, LEDs and display through PosDevice. */
public class PosDeviceInfoTest extends TerminalCase {
    @Test
    public void readsSerialModelFirmwareAndBattery() {
        assertEquals(terminal.serial, HexUtil.hexToString(pos.readDeviceSerial()));
        // readDeviceModel turns every reply byte into a char, the leading 00 byte too.
        assertEquals("\u0000" + terminal.model, pos.readDeviceModel());
        assertEquals(terminal.firmware, HexUtil.hexToString(pos.readFirmwareVersion()));
        // readBatteryLevel gives the whole reply: status 00, then 85 %.
        assertEquals("0055", pos.readBatteryLevel());
    }

    @Test
    public void setsTheClock() {
        assertTrue(pos.setDeviceTime("250115103000"));
        assertTrue(pos.readDeviceTime().startsWith("2501151030"));
        assertFalse(pos.setDeviceTime("251315103000")); // month 13: refused
    }

    @Test
    public void beepsLightsLedsAndShowsText() {
        assertTrue(pos.setBeepMode("02"));
        assertEquals(2, terminal.beeps());
        assertTrue(pos.setLedState("05"));
        assertEquals(5, terminal.leds());
        assertTrue(pos.resetLedState());
        assertEquals(0, terminal.leds());
        assertTrue(pos.showText(0, 2, "余额 12.00"));
        assertEquals("余额 12.00", terminal.lcdLine(2));
    }
}
