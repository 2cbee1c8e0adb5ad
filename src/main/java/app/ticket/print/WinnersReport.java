/*
 * Prints a list of winning tickets on a receipt printer through PrinterManager's static calls,
 * which run strictly in order: initialize, feed, then the centered title and heading, then one
 * left-aligned line per winner, then four feeds and a cut.
 */
package app.ticket.print;

import app.core.Strings;
import app.model.entry.WinningTicket;

import com.fmlottery.app.R;

import java.util.List;

//------------------------------------------------------------------------------
public class WinnersReport
//------------------------------------------------------------------------------
{
	public String heading;
	public String subheading;
	public List<WinningTicket> winners;
	
	public WinnersReport(String heading, String subheading, List<WinningTicket> winners)
	{
		this.heading = heading;
		this.subheading = subheading;
		this.winners = winners;
	}

	public void writeReport()
    {
		PrinterManager.initialize();
		PrinterManager.feedLine();
		
	    PrinterManager.feedLine();
	    // Bold is switched off before the titles, so they print in normal weight.
	    PrinterManager.boldOff();
	    
		PrinterManager.alignCenter();

		PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.ticketes_ganadores_m ) ));
		PrinterManager.printLine(String.format("%s\n", heading + " - " + subheading ));		

		PrinterManager.feedLine();

		PrinterManager.alignLeft();
				
		for (int x=0; x<winners.size(); x++)
		{
			WinningTicket winner = winners.get(x);

			// The part after the slash is shown only when the code splits into exactly two parts.
			// "12/34" gives "34", while "1234" or "1/2/3" give an empty string.
			String result = (winner.getCode().split("/").length==2 ? winner.getCode().split("/")[1] : "");			

			// Name left-aligned in 12, prize right-aligned in 6, result right-aligned in 12.
			// Longer values are not cut and push the line wider.
			PrinterManager.printLine(String.format(  "%-12s %6s %12s\n", 
					winner.getName(), 
					winner.getPrize(),
					result ));			
		}
		
	    PrinterManager.feedLine();
	    PrinterManager.feedLine();
	    PrinterManager.feedLine();
		PrinterManager.feedLine();
		    
	    PrinterManager.feedAndCut();
    }
}
