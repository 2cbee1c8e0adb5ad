/*
 * The header and body arrays are stored and returned as given, not copied, so changing them
 * afterwards changes the command; nothing checks that length matches body's size.
 */
package app.device.emv;

/** A command APDU the kernel wants sent: CLA INS P1 P2, Lc, the body and Le (the flag). */
public class ApduCommand {
    private final byte[] header;
    private final int length;
    private final byte[] body;
    private final int flag;

    public ApduCommand(byte[] header, int length, byte[] body, int flag) {
        this.header = header;
        this.length = length;
        this.body = body;
        this.flag = flag;
    }

    public byte[] getHeader() {
        return header;
    }
    /** Lc, the number of body bytes. */
    public int getLength() {
        return length;
    }
    public byte[] getBody() {
        return body;
    }
    /** Le. */
    public int getFlag() {
        return flag;
    }
}
