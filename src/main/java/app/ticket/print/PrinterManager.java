/*
 * A static facade over one Printer instance. createPrinter picks WifiPrinter when
 * DeviceInfo.isEmulator() is true and BluetoothPrinter otherwise, and every other method forwards
 * to that instance. createPrinter must run before any other call, because the field starts null
 * and the forwarding methods do not check it.
 */
package app.ticket.print;

import app.core.App;
import app.model.DeviceInfo;

public class PrinterManager {
    public static Printer printer;

    /**
     * Does nothing. resetPrinter is the method that forwards to printer.reset().
     */
    public static void reset() {
    }

    public static void printLine(String text) {
        printer.printLine(text);
    }

    /**
     * Equivalent to close(); it forwards to the printer's close.
     */
    public static void release() {
        close();
    }

    public static void printQrCode(String text) {
        printer.printQrCode(text);
    }

    public static void alignCenter() {
        printer.alignCenter();
    }

    public static void close() {
        printer.close();
    }

    public static void feedPaper() {
        printer.feedPaper();
    }

    public static void cutPaper() {
        printer.cutPaper();
    }

    public static void boldOff() {
        printer.boldOff();
    }

    public static void resetPrinter() {
        printer.reset();
    }

    public static void boldOn() {
        printer.boldOn();
    }

    /**
     * Each call replaces the current printer without closing the previous one.
     */
    public static void createPrinter() {
        if (DeviceInfo.isEmulator()) {
            printer = new WifiPrinter(App.getContext());
        } else {
            printer = new BluetoothPrinter();
        }
    }

    public static boolean isConnected() {
        return printer.isConnected();
    }

    public static boolean isReady() {
        return printer.isReady();
    }

    public static void printTest() {
        printer.printTest();
    }

    public static void alignLeft() {
        printer.alignLeft();
    }

    public static void feedLine() {
        printer.feedLine();
    }

    public static void feedAndCut() {
        printer.feedAndCut();
    }

    public static void selectCodePage() {
        printer.selectCodePage();
    }

    public static void pausePrinter() {
        printer.pause();
    }

    public static void initialize() {
        printer.initialize();
    }

    public static void clearPrinter() {
        printer.clear();
    }

    public static void stopPrinter() {
        printer.stop();
    }

    public static void doubleSizeOn() {
        printer.doubleSizeOn();
    }

    public static void doubleSizeOff() {
        printer.doubleSizeOff();
    }
}
