/*
 * Stand-in for com.solrinex.app.activity.SerialPort, the android-serialport-api class whose JNI
 * library opens a tty at a baud rate. There is no serial hardware here. The device file must exist
 * and be readable and writable, as the real open requires (a missing file is an IOException, no
 * access a SecurityException), and the line behind it is a loopback plug: every byte written to
 * getOutputStream() comes back on getInputStream(). A read waits for data; an interrupt ends the
 * wait with 0 bytes and the interrupt flag set; after close() reads and writes fail.
 */
package com.solrinex.app.activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final byte[] buffer = new byte[4096];
    private int head = 0;
    private int count = 0;
    private boolean closed = false;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (SerialPort.this) {
                while (count == 0) {
                    if (closed) {
                        throw new IOException("Serial port closed");
                    }
                    try {
                        SerialPort.this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
                int n = Math.min(len, count);
                for (int i = 0; i < n; i++) {
                    b[off + i] = buffer[(head + i) % buffer.length];
                }
                head = (head + n) % buffer.length;
                count -= n;
                SerialPort.this.notifyAll();
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (SerialPort.this) {
                return count;
            }
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (SerialPort.this) {
                for (int i = 0; i < len; i++) {
                    while (count == buffer.length && !closed) {
                        try {
                            SerialPort.this.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Interrupted while writing");
                        }
                    }
                    if (closed) {
                        throw new IOException("Serial port closed");
                    }
                    buffer[(head + count) % buffer.length] = b[off + i];
                    count++;
                }
                SerialPort.this.notifyAll();
            }
        }
    };

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists()) {
            throw new IOException("No such serial device: " + device);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device);
        }
        if (baudrate <= 0) {
            throw new IOException("Unsupported baud rate " + baudrate);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
