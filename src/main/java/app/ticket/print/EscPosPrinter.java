package app.ticket.print;

/**
 * The ESC/POS commands behind the style calls, in the order the print classes make them: resume
 * starts a ticket, check picks the code page, open/flush align left/centre, start/finish switch
 * double size on/off, poll/init bold on/off, connect feeds a line, disconnect feeds and cuts, and
 * printText prints a CODE128 barcode. Subclasses carry the bytes to the printer.
 */
public abstract class EscPosPrinter implements Printer {
    public static final String CHARSET = "CP850";

    public abstract void writeLine(String text);

    public abstract void writeBytes(byte[] bytes);

    @Override
    public void printLine(String text) {
        writeLine(text);
    }

    @Override
    public void printText(String text) {
        byte[] data = text.getBytes();
        byte[] cmd = new byte[]{0x1D, 0x68, 80, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, (byte) (data.length + 2), '{', 'B'};
        writeBytes(cmd);
        writeBytes(data);
        writeBytes(new byte[]{0x0A});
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
