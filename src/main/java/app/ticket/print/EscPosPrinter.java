/*
 * Turns every Printer style call into raw ESC/POS bytes passed to writeBytes, while printLine goes
 * to writeLine. Each subclass therefore decides how text is encoded and when the bytes leave:
 * BluetoothPrinter writes through its service at once, and WifiPrinter gathers everything until
 * the cut.
 */
package app.ticket.print;

/**
 * The ESC/POS commands behind the style calls that the print classes make between the lines.
 * Subclasses carry the bytes to the printer.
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
    public void printQrCode(String text) {
        byte[] data = text.getBytes();
        // n counts the data plus the three bytes 49, 80, 48 that come before it in the store
        // command, and it is sent low byte first. For example, 20 bytes of text give n = 23, sent
        // as 23, 0, and 300 bytes give 303, sent as 47, 1.
        int n = data.length + 3;
        writeBytes(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 67, 6, 0x1D, 0x28, 0x6B, 3, 0, 49, 69, 48,
                0x1D, 0x28, 0x6B, (byte) (n % 256), (byte) (n / 256), 49, 80, 48});
        // The data is a separate write that must follow the store header directly. The bytes
        // counted come from the same getBytes call, so the count matches what is written.
        writeBytes(data);
        writeBytes(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48, 0x0A});
    }

    @Override
    public boolean isReady() {
        // Uses the same test as isConnected, so on BluetoothPrinter checking readiness can also
        // start a link.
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
    public void initialize() {
        writeBytes(new byte[]{0x1B, 0x40});
    }

    @Override
    public void reset() {
        writeBytes(new byte[]{0x1B, 0x40});
    }

    @Override
    public void selectCodePage() {
        writeBytes(new byte[]{0x1B, 0x74, 2});
    }

    @Override
    public void alignLeft() {
        writeBytes(new byte[]{0x1B, 0x61, 0});
    }

    @Override
    public void alignCenter() {
        writeBytes(new byte[]{0x1B, 0x61, 1});
    }

    @Override
    public void doubleSizeOn() {
        writeBytes(new byte[]{0x1D, 0x21, 0x11});
    }

    @Override
    public void doubleSizeOff() {
        writeBytes(new byte[]{0x1D, 0x21, 0});
    }

    @Override
    public void boldOn() {
        writeBytes(new byte[]{0x1B, 0x45, 1});
    }

    @Override
    public void boldOff() {
        writeBytes(new byte[]{0x1B, 0x45, 0});
    }

    @Override
    public void feedLine() {
        writeBytes(new byte[]{0x0A});
    }

    @Override
    public void feedAndCut() {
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
