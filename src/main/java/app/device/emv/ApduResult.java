package app.device.emv;

import app.device.Frame;

/** The card's answer to an ApduCommand, handed back to the kernel: data (ending in SW1 SW2), its length as command, status and flags. */
public class ApduResult extends Frame {
}
