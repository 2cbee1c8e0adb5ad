/*
 * Prints one receipt listing lottery results for a date: a centered title and the date, then one
 * row per ResultLine with the lottery and its first, second and third values, and finally a cut
 * after four feeds.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import java.util.List;

import app.model.result.ResultLine;
import app.core.Strings;

public class ResultsTicket {

    public String date;
    public List<ResultLine> lines;

    public ResultsTicket(String date, List<ResultLine> lines) {
        this.date = date;
        this.lines = lines;
    }

    public void print() {
        PrinterManager.initialize();

        PrinterManager.feedLine();

        PrinterManager.feedLine();

        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n",
                Strings.getStringById(R.string.sorteos_resultado_loterias)));

        PrinterManager.printLine(String.format("%s\n",
                Strings.getStringById(R.string.str_fecha) + ": " + date));

        PrinterManager.feedLine();

        PrinterManager.alignLeft();

        for(ResultLine line : lines) {

            // The empty first argument under "%2s" gives a two-space indent, and the lottery is
            // padded to 12 characters and each value to 4. An empty list prints only the title and
            // the date.
            PrinterManager.printLine(String.format("%2s %-12s %-4s %-4s %-4s\n", "",
                    line.getLottery(), line.getFirst(), line.getSecond(), line.getThird()));
        }
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();

        PrinterManager.feedAndCut();
    }
}
