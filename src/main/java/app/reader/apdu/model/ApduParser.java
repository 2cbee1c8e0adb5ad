/*
 * Splits a raw reader block into an ApduResult using the length prefix. It checks the block is
 * long enough before copying, and the command field is set to the data length.
 */
package app.reader.apdu.model;

import app.device.util.HexUtil;

/**
 * Parses a reader block in the layout EMVHandler reads APDU replies in: two length bytes (big
 * endian), that many data bytes, a status byte and a flags byte.
 */
public final class ApduParser {
    private ApduParser() {
    }

    /**
     * @param data the block, status prefix already removed
     * @param label when not null, the block is traced on standard output under this label
     * @return the frame, or null when the block is shorter than its length bytes claim
     */
    public static ApduResult parse(byte[] data, String label) {
        if (data == null || data.length < 4) {
            return null;
        }
        // Big-endian: bytes 0x01, 0x02 give a length of 258.
        int length = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        // Four bytes besides the data are needed: two for the length, one for the status and one
        // for the flags. For example, {0, 2, 0xAA, 0xBB, s, f} passes and yields the body AA BB,
        // status s and flags f, while dropping f returns null.
        if (data.length < length + 4) {
            return null;
        }
        byte[] body = new byte[length];
        System.arraycopy(data, 2, body, 0, length);
        ApduResult result = new ApduResult();
        result.setCommand((short) length);
        result.setData(body);
        result.setStatus(data[2 + length]);
        result.setFlags(data[3 + length]);
        if (label != null) {
            System.out.println(label + ": " + HexUtil.bytesToHex(body));
        }
        return result;
    }
}
