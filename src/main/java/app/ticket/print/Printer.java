/*
 * Lets the print classes reach BluetoothPrinter or WifiPrinter through the same calls. A style
 * call changes how the lines after it print, so the order of calls decides the layout.
 */
package app.ticket.print;

/**
 * A ticket printer. Besides the lines, the print classes call the style methods between them
 * (alignment, size, feed, cut); EscPosPrinter gives each its ESC/POS bytes.
 */
public interface Printer {
    void printLine(String text);
    void printQrCode(String text);
    void alignCenter();
    void close();
    void feedPaper();
    void cutPaper();
    void boldOff();
    void reset();
    void boldOn();
    boolean isConnected();
    boolean isReady();
    void printTest();
    void alignLeft();
    void feedLine();
    void feedAndCut();
    void selectCodePage();
    void pause();
    void initialize();
    void clear();
    void stop();
    void doubleSizeOn();
    void doubleSizeOff();
}
