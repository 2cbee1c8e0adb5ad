/*
 * Manages a single RFCOMM Bluetooth connection, as either client or server, and relays its traffic
 * and state changes to a Handler. AcceptThread listens for incoming connections, ConnectThread
 * dials a chosen device, and ConnectedThread owns the open socket, posting what it reads and
 * writing outgoing bytes. connect, connected, start and stop are synchronized on the service; they
 * cancel and replace those threads and move the state between NONE, LISTEN, CONNECTING and
 * CONNECTED. Each change is posted as MESSAGE_STATE_CHANGE with the new state in arg1. A failed
 * connect falls back to start(), and so does a lost connection unless stop() has set the state to
 * NONE.
 */
package app.ticket.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Handler message codes. The threads also send the literal codes 2, 3 and 4, which the handler
     * has to tell apart from these.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_LOST = 5;
    public static final int MESSAGE_FAILED = 6;
    /**
     * Used both to listen and to connect, so both ends of a link must use the same UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * getDefaultAdapter returns null on devices without Bluetooth. isAdapterAvailable checks for
     * that; the other methods dereference it directly, so it should be checked first.
     */
    public final BluetoothAdapter adapter;
    public final Handler handler;
    public AcceptThread acceptThread;
    public ConnectedThread connectedThread;
    /**
     * Starts as NONE without a message; after construction it changes only through setState.
     */
    public int state;
    public ConnectThread connectThread;

    public BluetoothService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = STATE_NONE;
        this.handler = handler;
    }

    public static UUID getUuid() {
        return SPP_UUID;
    }

    /**
     * Posts the new state in arg1 with arg2 set to -1.
     */
    private synchronized void setState(int state) {
        this.state = state;
        this.handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops back to LISTEN before reporting. ConnectThread then calls start(), which posts LISTEN
     * again.
     */
    private void notifyConnectionFailed() {
        this.setState(STATE_LISTEN);
        Message message = this.handler.obtainMessage(MESSAGE_FAILED);
        this.handler.sendMessage(message);
    }

    /**
     * Changes no state; ConnectedThread decides afterwards whether to restart listening.
     */
    private void notifyConnectionLost() {
        Message message = this.handler.obtainMessage(MESSAGE_LOST);
        this.handler.sendMessage(message);
    }

    public synchronized BluetoothDevice getRemoteDevice(String address) {
        return this.adapter.getRemoteDevice(address);
    }

    /**
     * Cancels a pending attempt only while CONNECTING, along with any open connection, and leaves
     * AcceptThread running. Holding the lock here means the new thread's call to connected()
     * cannot run before the state becomes CONNECTING.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (this.state == STATE_CONNECTING && this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        this.connectThread = new ConnectThread(device);
        this.connectThread.start();
        this.setState(STATE_CONNECTING);
    }

    /**
     * Tears down all three threads, including the listener, so no further incoming link is
     * accepted while connected. Literal message 4 is sent just before the CONNECTED state change.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();
        Message message = this.handler.obtainMessage(4);
        this.handler.sendMessage(message);
        this.setState(STATE_CONNECTED);
    }

    /**
     * Empty text writes nothing, not even the terminator. An unknown charset name falls back to
     * the platform default encoding.
     */
    public synchronized void write(String text, String charsetName) {
        if (text.length() > 0) {
            byte[] bytes;
            try {
                bytes = text.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                bytes = text.getBytes();
            }

            this.writeBytes(bytes);
            // Line terminator: LF, CR, NUL
            this.writeBytes(new byte[]{10, 13, 0});
        }

    }

    /**
     * The thread is read under the lock but written to outside it, so a slow write does not block
     * state changes. Bytes are dropped silently unless the state is CONNECTED.
     */
    public void writeBytes(byte[] bytes) {
        ConnectedThread thread;
        synchronized (this) {
            if (this.state != STATE_CONNECTED) {
                return;
            }

            thread = this.connectedThread;
        }

        thread.write(bytes);
    }

    public synchronized boolean stopDiscovery() {
        return this.adapter.cancelDiscovery();
    }

    /**
     * Returns the first paired device, in the set's iteration order, whose name contains the given
     * text, or null if none does. An empty name matches the first device that has a non-null name.
     */
    public synchronized BluetoothDevice findDeviceByName(String name) {
        Set<BluetoothDevice> devices = this.getPairedDevices();
        BluetoothDevice found = null;
        if (devices.size() > 0) {
            Iterator<BluetoothDevice> iterator = devices.iterator();

            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                if (device.getName() != null && device.getName().indexOf(name) != -1) {
                    found = device;
                    break;
                }
            }
        }

        return found;
    }

    public synchronized Set<BluetoothDevice> getPairedDevices() {
        return this.adapter.getBondedDevices();
    }

    public synchronized int getState() {
        return this.state;
    }

    public synchronized boolean isAdapterAvailable() {
        return this.adapter != null;
    }

    public synchronized boolean isBluetoothEnabled() {
        return this.adapter.isEnabled();
    }

    public synchronized boolean isDiscovering() {
        return this.adapter.isDiscovering();
    }

    /**
     * Also called from the worker threads after a failed or lost connection. A listener that is
     * already running is kept rather than restarted.
     */
    public synchronized void start() {
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread == null) {
            this.acceptThread = new AcceptThread();
            this.acceptThread.start();
        }

        this.setState(STATE_LISTEN);
    }

    public synchronized boolean startDiscovery() {
        return this.adapter.startDiscovery();
    }

    /**
     * The state becomes NONE before the sockets are closed, so ConnectedThread's read failure that
     * follows does not restart listening.
     */
    public synchronized void stop() {
        this.setState(STATE_NONE);
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

    }

    /**
     * Keeps accepting connections while not connected. If creating the server socket failed,
     * serverSocket is null and run returns at once.
     */
    public class AcceptThread extends Thread {
        public final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            BluetoothServerSocket socket = null;

            try {
                socket = BluetoothService.this.adapter.listenUsingRfcommWithServiceRecord("BTPrinter", BluetoothService.getUuid());
            } catch (IOException e) {
            }

            this.serverSocket = socket;
        }

        /**
         * Closing the server socket makes a blocked accept() throw, which ends the run loop.
         */
        public void cancel() {
            if (this.serverSocket != null) {
                try {
                    this.serverSocket.close();
                } catch (IOException e) {
                }

            }
        }

        public void run() {
            this.setName("AcceptThread");

            while (true) {
                if (BluetoothService.this.state != STATE_CONNECTED && this.serverSocket != null) {
                    BluetoothSocket socket;
                    try {
                        socket = this.serverSocket.accept();
                    } catch (IOException e) {
                        break;
                    }

                    if (socket != null) {
                        synchronized (BluetoothService.this) {
                            // A socket arriving while NONE or CONNECTED is closed. While LISTEN or
                            // CONNECTING it becomes the connection, and connected() then cancels
                            // this very thread; on the next pass the state is CONNECTED, so the
                            // loop returns.
                            switch (BluetoothService.this.state) {
                                case STATE_NONE:
                                case STATE_CONNECTED:
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                    break;
                                case STATE_LISTEN:
                                case STATE_CONNECTING:
                                    BluetoothService.this.connected(socket, socket.getRemoteDevice());
                            }
                        }
                    }
                    continue;
                }

                return;
            }

        }
    }

    public class ConnectThread extends Thread {
        public final BluetoothSocket socket;
        public final BluetoothDevice device;

        /**
         * If socket creation fails, the socket field is left null.
         */
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket rfcommSocket = null;

            try {
                rfcommSocket = device.createRfcommSocketToServiceRecord(BluetoothService.getUuid());
            } catch (IOException e) {
            }

            this.socket = rfcommSocket;
        }

        public void cancel() {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            this.setName("ConnectThread");
            // Discovery is stopped first because an ongoing scan slows down connection attempts.
            BluetoothService.this.adapter.cancelDiscovery();

            try {
                // Blocks until the link is made, fails or the socket is closed by cancel(). On
                // failure it reports, closes the socket and goes back to listening.
                this.socket.connect();
            } catch (IOException e) {
                BluetoothService.this.notifyConnectionFailed();

                try {
                    this.socket.close();
                } catch (IOException closeException) {
                }

                BluetoothService.this.start();
                return;
            }

            // connectThread is cleared under the lock so that connected() does not cancel this
            // thread and close the socket it just opened.
            synchronized (BluetoothService.this) {
                BluetoothService.this.connectThread = null;
            }

            BluetoothService.this.connected(this.socket, this.device);
        }
    }

    public class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        public final InputStream inputStream;
        public final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream input = null;
            OutputStream output = null;

            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException e) {
            }

            this.inputStream = input;
            this.outputStream = output;
        }

        public void cancel() {
            try {
                this.socket.close();
            } catch (IOException e) {
            }

        }

        /**
         * After a successful write, literal code 3 is posted with the written bytes; write errors
         * are ignored.
         */
        public void write(byte[] bytes) {
            try {
                this.outputStream.write(bytes);
                BluetoothService.this.handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
            } catch (IOException e) {
            }

        }

        /**
         * A new 256-byte buffer is used for each read, because the previous one is handed to the
         * handler with code 2 and arg1 set to the byte count. End of stream or an exception is
         * treated as a lost connection.
         */
        public void run() {
            while (true) {
                byte[] buffer = new byte[256];

                try {
                    int bytesRead = this.inputStream.read(buffer);
                    if (bytesRead <= 0) {
                        BluetoothService.this.notifyConnectionLost();
                        if (BluetoothService.this.state != STATE_NONE) {
                            BluetoothService.this.start();
                        }
                        break;
                    }

                    BluetoothService.this.handler.obtainMessage(2, bytesRead, -1, buffer).sendToTarget();
                } catch (IOException e) {
                    BluetoothService.this.notifyConnectionLost();
                    if (BluetoothService.this.state != STATE_NONE) {
                        BluetoothService.this.start();
                    }
                    break;
                }
            }

        }
    }
}
