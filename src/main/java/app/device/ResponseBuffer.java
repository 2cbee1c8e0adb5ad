/*
 * Holds a response as a data array plus a working buffer, with offset and length kept as shorts,
 * all plain mutable fields. The default buffer holds 512 bytes, and setBuffer replaces it by
 * reference. Because offset and length are shorts, each stays below 32768.
 */
package app.device;

public class ResponseBuffer {
    public byte[] data;
    public short offset = 0;
    public byte[] buffer = new byte[512];
    public short length = 0;

    public ResponseBuffer() {
    }

    public ResponseBuffer(byte[] data, short offset, byte[] buffer, short length) {
        this.data = data;
        this.offset = offset;
        this.buffer = buffer;
        this.length = length;
    }

    public void setOffset(short offset) {
        this.offset = offset;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public short getOffset() {
        return offset;
    }

    public short getLength() {
        return length;
    }    
}
