package app.ticket.print;

import app.core.App;
import app.model.DeviceInfo;

public class PrinterManager {
    public static Printer printer;

    public static void reset() {
    }

    public static void printLine(String text) {
        printer.printLine(text);
    }

    public static void release() {
        close();
    }

    public static void printText(String text) {
        printer.printText(text);
    }

    public static void flush() {
        printer.flush();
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

    public static void initPrinter() {
        printer.init();
    }

    public static void resetPrinter() {
        printer.reset();
    }

    public static void pollPrinter() {
        printer.poll();
    }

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

    public static void openPrinter() {
        printer.open();
    }

    public static void connectPrinter() {
        printer.connect();
    }

    public static void disconnectPrinter() {
        printer.disconnect();
    }

    public static void checkPrinter() {
        printer.check();
    }

    public static void pausePrinter() {
        printer.pause();
    }

    public static void resumePrinter() {
        printer.resume();
    }

    public static void clearPrinter() {
        printer.clear();
    }

    public static void stopPrinter() {
        printer.stop();
    }

    public static void startPrinter() {
        printer.start();
    }

    public static void finishPrinter() {
        printer.finish();
    }
}
