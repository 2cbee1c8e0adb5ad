package app.ticket.print;

/**
 * The ESC/POS commands behind the style calls, in the order the print classes make them: resume
 * starts a ticket, check picks the code page, open/flush align left/centre, start/finish switch
 * double size on/off, poll/init bold on/off, connect feeds a line, disconnect feeds and cuts, and
 * printText prints a QR code. Subclasses carry the bytes to the printer.
 */
public abstract class EscPosPrinter implements Printer {
    public static final String CHARSET = "CP850";

    public abstract void writeLine(String text);

    public abstract void writeBytes(byte[] bytes);

    @Override
    public void printLine(String text) {
        writeLine(text);
    }

    /**
     * The ticket's code as a QR code (GS ( k: size, error level, store the data, print it), which
     * the scanner of the app reads back.
     */
    @Override
    public void printText(String text) {
        byte[] data = text.getBytes();
        int n = data.length + 3;
        writeBytes(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 67, 6, 0x1D, 0x28, 0x6B, 3, 0, 49, 69, 48,
                0x1D, 0x28, 0x6B, (byte) (n % 256), (byte) (n / 256), 49, 80, 48});
        writeBytes(data);
        writeBytes(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48, 0x0A});
    }

    @Override
    public boolean isReady() {
        return isConnected();
    }

    /**
     * The test page is the sample ticket of TicketPrinter.
     */
    @Override
    public void printTest() {
        if (isConnected()) {
            new TicketPrinter().printTicket();
        }
    }

    @Override
    public void resume() {
        writeBytes(new byte[]{0x1B, 0x40});
    }

    @Override
    public void reset() {
        writeBytes(new byte[]{0x1B, 0x40});
    }

    @Override
    public void check() {
        writeBytes(new byte[]{0x1B, 0x74, 2});
    }

    @Override
    public void open() {
        writeBytes(new byte[]{0x1B, 0x61, 0});
    }

    @Override
    public void flush() {
        writeBytes(new byte[]{0x1B, 0x61, 1});
    }

    @Override
    public void start() {
        writeBytes(new byte[]{0x1D, 0x21, 0x11});
    }

    @Override
    public void finish() {
        writeBytes(new byte[]{0x1D, 0x21, 0});
    }

    @Override
    public void poll() {
        writeBytes(new byte[]{0x1B, 0x45, 1});
    }

    @Override
    public void init() {
        writeBytes(new byte[]{0x1B, 0x45, 0});
    }

    @Override
    public void connect() {
        writeBytes(new byte[]{0x0A});
    }

    @Override
    public void disconnect() {
        writeBytes(new byte[]{0x1D, 0x56, 66, 0});
    }

    @Override
    public void feedPaper() {
        writeBytes(new byte[]{0x1B, 0x64, 3});
    }

    @Override
    public void cutPaper() {
        writeBytes(new byte[]{0x1D, 0x56, 0});
    }

    @Override
    public void pause() {
        writeBytes(new byte[]{0x1B, 0x4A, 0});
    }

    @Override
    public void clear() {
        writeBytes(new byte[]{0x18});
    }
}
