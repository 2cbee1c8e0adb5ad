package app.ticket.print;

/**
 * A ticket printer. Besides the lines, the print classes call the style methods between them
 * (alignment, size, feed, cut); EscPosPrinter gives each its ESC/POS bytes.
 */
public interface Printer {
    void printLine(String text);
    void printText(String text);
    void flush();
    void close();
    void feedPaper();
    void cutPaper();
    void init();
    void reset();
    void poll();
    boolean isConnected();
    boolean isReady();
    void printTest();
    void open();
    void connect();
    void disconnect();
    void check();
    void pause();
    void resume();
    void clear();
    void stop();
    void start();
    void finish();
}
