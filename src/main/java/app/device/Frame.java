/*
 * Holds one device frame as plain mutable fields: a 16-bit command, a status byte that starts at
 * 0, a flags byte and a data payload. The four-argument constructor takes them in the order
 * command, data, status, flags. The data array is stored and returned by reference, not copied.
 */
package app.device;

public class Frame {
    public byte status = 0;
    public short command;
    public byte flags;
    public byte[] data;

    public Frame() {
    }
    public Frame(short command, byte[] data, byte status, byte flags) {
        this.command = command;
        this.data = data;
        this.status = status;
        this.flags = flags;
    }

    public void setStatus(byte status) {
        this.status = status;
    }
    public void setCommand(short command) {
        this.command = command;
    }
    public void setData(byte[] data) {
        this.data = data;
    }
    public byte[] getData() {
        return data;
    }
    public short getCommand() {
        return command;
    }
    public void setFlags(byte flags) {
        this.flags = flags;
    }
    public byte getStatus() {
        return status;
    }
    public byte getFlags() {
        return flags;
    }
}
