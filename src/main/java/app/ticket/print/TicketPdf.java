/*
 * Renders one lottery ticket in three forms: a half-letter PDF that is shared through the system
 * chooser, a white bitmap drawn over a copy of a given image, and a list of plain text lines. Both
 * constructors fill the ticket fields and then call buildLines, which first groups the bets'
 * lotteries into summaryLines and then builds lines. writeBody, both image methods and the text
 * lines all read that same summaryLines map and bets list. Company branding, the seller name and
 * the localized labels come from static helpers at the moment each output is produced.
 */
package app.ticket.print;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.StrictMode;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Image;

import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.lottery.combinations.LotteryRegistry;
import app.model.Company;
import app.model.Seller;
import app.lottery.client.model.entity.Bet;
import app.util.LogUtils;
import app.util.StringUtils2;

import com.fmlottery.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/* Genera el ticket como PDF, como imagen y como lineas de texto (TicketPdf)*/

public class TicketPdf
//------------------------------------------------------------------------------
{
	public String 	date;
	/**
	 * The JSON constructor sets this; after the other constructor its caller does (the ticket's
	 * amount), for the TOTAL cell and both images.
	 */
	public String 	total;
	public String 	ticketNumber;
	public String 	code;
	public String 	barcode;
	/**
	 * Filled from "tjugadas", or from the bets given to the other constructor. The images pad it
	 * to three digits, so it must stay between 0 and 999.
	 */
	public int 		betCount;
							
	/**
	 * The bets, in the order they were given. Each one becomes a PDF table row, an image row and a
	 * text line, in this order.
	 */
	public ArrayList<Bet> 				bets;	
	/**
	 * The plain text form of the ticket: header, summary and bet lines, each group ending with an
	 * empty string. buildLines replaces it on every call.
	 */
	public ArrayList<String> 	lines;				
	/**
	 * Maps a lottery code to its "code -> description" line. Keying by code means a lottery that
	 * appears in several bets gets just one summary line.
	 */
	public Map<String,String>	summaryLines;				

//------------------------------------------------------------------------------
	public TicketPdf (ArrayList<Bet> bets, String barcode, String ticketNumber, String code, String date)
//------------------------------------------------------------------------------
	{
		this.date = date;
		this.bets = bets;
		this.barcode = barcode;
		this.ticketNumber = ticketNumber;
		this.code = code;
		this.betCount = bets.size();

		// ticketNumber, code and date must be assigned before this call, because addHeaderLines
		// reads them. A null bets list already fails at size() above.
		buildLines();
	}
	
//------------------------------------------------------------------------------
	public TicketPdf (JSONObject jtickets, ArrayList<Bet> bets) throws JSONException
//------------------------------------------------------------------------------
	{
		// Assigned before the try so that buildLines, which loops over the bets, can see them.
		this.bets = bets;
		
		// A missing or mistyped key aborts the whole block; the exception is logged and passed on,
		// so no half-built ticket is drawn or shared.
		try
		{
			JSONObject jdata = jtickets.getJSONObject("data");
			this.date = jdata.getString("fecha");
			this.ticketNumber = jdata.getString("ticket");
			this.code = jdata.getString("codigo");
			this.barcode = jdata.getString("barcode");	
			// Read from the JSON rather than counted from the bets, so it can differ from
			// bets.size().
			this.betCount = jdata.getInt("tjugadas");
			// For example, tmonto 15.5 is stored as the text the helper returns for two decimals,
			// and the image methods later pass that text to formatThousands.
			this.total = StringUtils2.formatTwoDecimals( jdata.getDouble("tmonto"));
					
			buildLines();
		} 
		catch (JSONException e) 
		{
			LogUtils.logJsonException(e);
			throw e;
		} 

		
	}

	
	/**
	 * Shared by every ticket: 18 bold for the company name, 16 for the header lines, 15 regular
	 * and bold for body and table cells, 14 for the footers.
	 */
	public static Font titleFont 		= new Font( Font.HELVETICA, 18, Font.BOLD);
	public static Font headerFont 		= new Font( Font.HELVETICA, 16, Font.NORMAL);
	public static Font bodyFont 		= new Font( Font.HELVETICA, 15, Font.NORMAL);
	public static Font boldFont 		= new Font( Font.HELVETICA, 15, Font.BOLD);
	public static Font smallFont 		= new Font( Font.HELVETICA, 14, Font.NORMAL);

//------------------------------------------------------------------------------
	public static int centeredOffset(String text, int siz, int width)
//------------------------------------------------------------------------------
	{
		Paint paint = new Paint();
	    paint.setTextSize(siz);
	    float textWidth = paint.measureText(text);
	    // Half the width left over after the text, shifted left by half the text size. For
	    // example, width 300, a measured text width of 100 and size 20 give 100 - 10 = 90.
	    return (((int)((width - textWidth)/2)) - siz/2);
	}
	
	//------------------------------------------------------------------------------
	public static String padCenter(String text, int width) 
    //------------------------------------------------------------------------------
	{
        // Pads the text with width spaces on each side, so the text sits in the middle of a string
        // of length 2*width + text length.
        String padded = String.format(
            "%" + width + "s%s%" + width + "s",
            "", text, ""
        );  
        // Takes a width-long slice around the middle. "AB" with width 6 gives 14 chars, start 7 -
        // 3 = 4, result "  AB  ". Text longer than width is cut to its middle: "ABCDEFGH" with
        // width 4 gives "CDEF".
        int start = padded.length() / 2 - width / 2;
        return padded.substring(start, start + width);
    }
	
//------------------------------------------------------------------------------
	public static String paddedLevelLabel()
//------------------------------------------------------------------------------
	{
		// "level" alineado a la derecha en 52 columnas, completado hasta 100
		String aligned = String.format("%52s", "level");
		// The result is always 100 chars long: 47 spaces, then "level" ending at column 52, then
		// 48 trailing spaces.
		return String.format("%-100s", aligned);
	}
	

//------------------------------------------------------------------------------
	private int playWidthFor(int lev)
//------------------------------------------------------------------------------
	{
		// Column width for the play text in addBetLines: 14 at level 1, 12 at level 2 and 10 for
		// any other level.
		if (lev==1) return 14;
		if (lev==2) return 12;
		return 10;	
	}
	
//------------------------------------------------------------------------------
	private int numberWidthFor(String betCode)
//------------------------------------------------------------------------------
	{
		// Column width for the bet number in addBetLines: 18 for "QN", 15 for "PL" and 12 for any
		// other type.
		return  ("QN".equals(betCode) ? 18 : ( "PL".equals(betCode) ? 15 : 12 ));
	}
	

	
//------------------------------------------------------------------------------
	private int amountWidthFor(int lev)
//------------------------------------------------------------------------------
	{
		// Right-aligned width of the amount column in addBetLines. The argument it gets there is
		// the length of the amount string, so lengths 1, 2 and 3 give 13, 12 and 11, and any other
		// length gives 10.
		if (lev==1) return 13;
		if (lev==2) return 12;
		if (lev==3) return 11;
		return 10;
	}	
	

//------------------------------------------------------------------------------
	private void writeBody(com.lowagie.text.Document document) throws com.lowagie.text.DocumentException, com.google.zxing.WriterException
//------------------------------------------------------------------------------
	{
		// Adds the whole ticket to an already open document in a fixed order: optional logo,
		// company block, seller, ticket and date lines, summary, bet table, footers and QR code,
		// then a new page.
		Bitmap bitmap = null;
		
		// The saved company id picks a drawable logo. Two ids share one logo, and an id not listed
		// leaves bitmap null, so no logo is added.
		switch (Company.getSavedCompanyId())
		{
			case "21181" :	bitmap = BitmapFactory.decodeResource(App.getMainActivity().getResources(), R.drawable.ic_mg_ticket); 
									break;
			case "16636" :	bitmap = BitmapFactory.decodeResource(App.getMainActivity().getResources(), R.drawable.ic_rd_ticket); 									
									break;
			// Se usa el mismo Logo
			case "12800":
			case "13525" :	bitmap = BitmapFactory.decodeResource(App.getMainActivity().getResources(), R.drawable.ic_rich_ws); 									
									break;
			
			case "24459":	bitmap = BitmapFactory.decodeResource(App.getMainActivity().getResources(), R.drawable.ic_son_ws); 									
									break;
				
		}
		
		// The decoded logo is compressed back to PNG bytes because the PDF Image is built from
		// encoded image data. A failure there is printed and the logo is skipped, while the rest
		// of the ticket is still written.
		if (bitmap!=null)
		{
			Image image;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			try {
				image = Image.getInstance(byteArray);
				image.scaleAbsolute(120f, 120f);
				image.setAlignment(Image.MIDDLE);
				document.add( image );
			} 
			catch (com.lowagie.text.BadElementException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
		}
		
		
		Paragraph title = new Paragraph(Company.getName(), titleFont);
		title.setAlignment(Element.ALIGN_CENTER);
		document.add(title);

		Paragraph title2 = new Paragraph(Company.getSlogan(), bodyFont);
		title2.setAlignment(Element.ALIGN_CENTER);
		document.add(title2);
		
		// Same phone condition as addHeaderLines, so the PDF and the text lines agree on whether
		// the phone is shown.
		if (Company.getUseVentel()<2)
		{
			Paragraph title3 = new Paragraph(Company.getPhone(), bodyFont);
			title3.setAlignment(Element.ALIGN_CENTER);
			document.add(title3);
		}
		
		Paragraph title4 = new Paragraph(" ");
		document.add(title4);
		

		
		// Left aligned fields
		
		Paragraph header = new Paragraph( Strings.getStringById(R.string.str_vendedor)+": "+Seller.getName(), headerFont);
		header.setAlignment(Element.ALIGN_LEFT);
		document.add(header);

		Paragraph header2 = new Paragraph( Strings.getStringById(R.string.str_ticket)+": "+ticketNumber+" - Cod: "+code, headerFont);
		header2.setAlignment(Element.ALIGN_LEFT);
		document.add(header2);

		Paragraph header4 = new Paragraph( Strings.getStringById(R.string.str_fecha)+": "+date, headerFont);
		header4.setAlignment(Element.ALIGN_LEFT);
		document.add(header4);
		
		Paragraph header1 = new Paragraph( " " );
		document.add(header1);

		// Resumen
		
		for (String line : summaryLines.values())			
		{
			Paragraph header0 = new Paragraph( line, bodyFont );
			header0.setAlignment(Element.ALIGN_LEFT);
			document.add(header0);
		}
		
		Paragraph header11 = new Paragraph( " " );
		document.add(header11);
		
		// Four columns with relative widths 15:30:30:25 across the full page width. Every row must
		// add exactly four cells, or the rows shift.
		PdfPTable t = new PdfPTable( new float[] { 15, 30, 30, 25 } );

		t.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		t.setWidthPercentage(100);
		// The first row (PR, NUMERO, JUGADA, MONTO) is repeated at the top of each page when the
		// table breaks.
		t.setHeaderRows(1);

		t.addCell( typeHeaderCell("PR") );
		t.addCell( numberHeaderCell("NUMERO") );
		t.addCell( playHeaderCell("JUGADA") );
		t.addCell( amountHeaderCell("MONTO") );
				
		for (Bet bet: bets)
		{
			t.addCell( typeCell( bet.getType() ) );
			t.addCell( numberCell( bet.getNumber() ) );
			t.addCell( playCell( bet.getPlay() ) );
			t.addCell( amountCell( bet.getAmount() ) );
		}
		
		// The closing row uses header-style cells, with TOTAL under the play column and the total
		// text under the amount column. When total was never set, Paragraph gets null here.
		t.addCell( typeHeaderCell(" ") );
		t.addCell( numberHeaderCell(" ") );
		t.addCell( playHeaderCell("TOTAL") );
		t.addCell( amountHeaderCell(total) );
		
		document.add(t);	
		
		Paragraph header3 = new Paragraph( " ");
		document.add(header3);
				
		document.add( footerParagraph(Company.getTicketFooter1()) );
		
		document.add( footerParagraph(Company.getTicketFooter2()) );
		
		document.add( footerParagraph(Company.getTicketFooter3()) );

		
		// Write a barcode to document
		
		com.google.zxing.common.BitMatrix qrMatrix = new com.google.zxing.qrcode.QRCodeWriter().encode(barcode, com.google.zxing.BarcodeFormat.QR_CODE, 1000, 1000, null);
		
		// One byte per module of the 1000x1000 matrix, stored row by row.
		byte[] qrPixels = new byte[qrMatrix.getWidth() * qrMatrix.getHeight()];
		for (int i = 0; i < qrPixels.length; i++) {
			// Index i maps to x = i % width and y = i / width. With width 1000, i = 1005 is x 5, y
			// 1. A set module becomes 0 (black), an unset one 0xFF (white).
			qrPixels[i] = (byte) (qrMatrix.get(i % qrMatrix.getWidth(), i / qrMatrix.getWidth()) ? 0 : 0xFF);
		}
		// Builds a raw image with 1 colour component and 8 bits per component, which is the
		// grayscale layout of the byte array above.
		Image barcodeImage = Image.getInstance(qrMatrix.getWidth(), qrMatrix.getHeight(), 1, 8, qrPixels);
				
		// The 1000-pixel code is shrunk to 100 by 100 points when it is placed.
		barcodeImage.scaleAbsolute(100, 100);
		barcodeImage.setAlignment(Image.MIDDLE);
		document.add(barcodeImage);

		// Ends the page, so anything added to the document after the ticket starts on a new page.
		document.newPage();
		
	}
	
//------------------------------------------------------------------------------
	public PdfPCell typeCell(String text)
//------------------------------------------------------------------------------
	{
		// The six cell builders differ only in font and alignment. The header variants use
		// boldFont, the body ones use bodyFont, and all of them have no border and 0.5 padding.
		PdfPCell cell = new PdfPCell(new Paragraph(text, bodyFont));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}
	

//------------------------------------------------------------------------------
	public PdfPCell typeHeaderCell(String text)
//------------------------------------------------------------------------------
	{
		PdfPCell cell = new PdfPCell(new Paragraph(text, boldFont));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder( Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}
	
//------------------------------------------------------------------------------
	public PdfPCell playCell(String text)
//------------------------------------------------------------------------------
	{
			PdfPCell cell = new PdfPCell(new Paragraph(text, bodyFont));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder( Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}

//------------------------------------------------------------------------------
	public PdfPCell playHeaderCell(String text)
//------------------------------------------------------------------------------
	{
			PdfPCell cell = new PdfPCell(new Paragraph(text, boldFont));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder( Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}
	

//------------------------------------------------------------------------------
	public PdfPCell amountCell(String text)
//------------------------------------------------------------------------------
	{
			PdfPCell cell = new PdfPCell(new Paragraph(text, bodyFont));
		// Amount cells align right where every other column aligns left. The header and body cells
		// must match so the column lines up.
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}

//------------------------------------------------------------------------------
	public PdfPCell amountHeaderCell(String text)
//------------------------------------------------------------------------------
	{
			PdfPCell cell = new PdfPCell(new Paragraph(text, boldFont));
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}


//------------------------------------------------------------------------------
	public PdfPCell numberCell(String text)
//------------------------------------------------------------------------------
	{
			PdfPCell cell = new PdfPCell(new Paragraph(text, bodyFont));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}

//------------------------------------------------------------------------------
	public PdfPCell numberHeaderCell(String text)
//------------------------------------------------------------------------------
	{
			PdfPCell cell = new PdfPCell(new Paragraph(text, boldFont));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(0.5f);
		return cell;	
	}

//------------------------------------------------------------------------------
	public Paragraph footerParagraph(String text)
//------------------------------------------------------------------------------
	{
			// Used for the three footer lines, centered in the smaller font.
			Paragraph cell = new Paragraph(text, smallFont);
		cell.setAlignment(Element.ALIGN_CENTER);
		return cell;	
	}
	
//------------------------------------------------------------------------------
	private void addChapters(com.lowagie.text.Document document) throws com.lowagie.text.DocumentException
//------------------------------------------------------------------------------
	{

	 	com.lowagie.text.Anchor chapter1 = new com.lowagie.text.Anchor("First Chapter", headerFont);
        chapter1.setName("First Chapter");
        
        Section sect1 = new com.lowagie.text.Chapter( new Paragraph(chapter1), 1);
        
        Paragraph sect11 = new Paragraph("Subcategory 1", headerFont);
        Section sect11_2 = sect1.addSection(sect11);

        sect11_2.add( new Paragraph("Hello"));
        
         
        Paragraph sect12 = new Paragraph("Subcategory 2", headerFont);
        Section sect12_2 = sect1.addSection(sect12);
         
        sect12_2.add( new Paragraph("Paragraph 1"));
        sect12_2.add( new Paragraph("Paragraph 2"));
        sect12_2.add( new Paragraph("Paragraph 3"));

        addPoints( sect12_2);
         
        Paragraph blankLines = new Paragraph();
        
        addBlankLines(blankLines, 5);
        
        sect12_2.add( blankLines);
        
        addBetTableHeader( sect12_2);
        
        // SECCION 1
        document.add(sect1);
        
        
        // now add the 2nd chapter
        com.lowagie.text.Anchor chapter2 = new com.lowagie.text.Anchor("Second Chapter", headerFont);
        chapter2.setName("Second Chapter");
        Section sect2 = new com.lowagie.text.Chapter( new Paragraph(chapter2), 1);
        
        Paragraph sect21 = new Paragraph("Subcategory", headerFont);
        Section sect21_2 = sect2.addSection(sect21);
         
        sect21_2.add( new Paragraph("This is a very important message"));  

        // SECCION 2
        document.add(sect2);
	
	}

//------------------------------------------------------------------------------
	private void addBlankLines(Paragraph paragraph, int lines) 
//------------------------------------------------------------------------------
	{
	      for (int i = 0; i < lines; i++) 
	      {
	    	  paragraph.add( new Paragraph( " " ));
	      }
	}
	
//------------------------------------------------------------------------------
	private void addBetTableHeader(Section paragraph) 
//------------------------------------------------------------------------------
	{
		PdfPTable table = new PdfPTable(3);
		
		PdfPCell cell = new PdfPCell(new Phrase("PR"));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);

		cell = new PdfPCell(new Phrase("Numero"));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
		
		cell = new PdfPCell(new Phrase("Jugada"));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
		
		table.setHeaderRows(1);
		
		table.addCell("1.0");
		table.addCell("1.1");
		table.addCell("1.2");
		table.addCell("2.1");
		table.addCell("2.2");
		table.addCell("2.3");
		
	      paragraph.add( table );
	}
	
//------------------------------------------------------------------------------
	private void addPoints(Section paragraph) 
//------------------------------------------------------------------------------
	{
	      List pointlist = new List(true, false, 10);
	      pointlist.add( new ListItem("First point"));
	      pointlist.add( new ListItem("Second point"));
	      pointlist.add( new ListItem("Third point"));

	      paragraph.add(pointlist);
	}
	
	
//------------------------------------------------------------------------------
	private void setDocumentInfo(com.lowagie.text.Document document)
//------------------------------------------------------------------------------
	{
 	   // Sets the document's metadata strings: its title, author and creator.
 	   document.addTitle("pdf titulo");
	   document.addAuthor("ExampleTickets");
	   document.addCreator("ExampleTickets");		
	}

	   
	   
//------------------------------------------------------------------------------
	public void sharePdf() 
//------------------------------------------------------------------------------
	{

	    try 
	    {
	        // The file is named after the barcode, so sharing the same ticket again overwrites its
	        // earlier PDF.
	        File pdfFile = new File(App.getExternalDir(), barcode+".pdf");
	        com.lowagie.text.Document document 		= new com.lowagie.text.Document( PageSize.HALFLETTER );
	        // Ties the document to the file stream. This has to happen before open, so that
	        // content added after open is written to the file.
	        PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
	 
	        // setDocumentInfo and writeBody both run after open. An exception thrown before this
	        // point goes straight to the outer catch.
	        document.open();

	        setDocumentInfo(document);
	        
	        // Anything thrown from here on skips the share and is shown below; the file is
	        // closed all the same.
	        try
	        {
	            writeBody( document );
	        }
	        finally
	        {
	            document.close();
	        }
	        
	        // The share is only offered when the file is present after close. Otherwise the
	        // missing path is just logged.
	        if (pdfFile.exists()) 
	        {
            	StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    			StrictMode.setVmPolicy(builder.build());
	        	
	            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
	            intentShareFile.setType("application/pdf");
	            
	            // The authority is the package name plus ".provider", which has to match a
	            // FileProvider declared for the app, or getUriForFile throws and the outer catch
	            // shows the error.
	            Uri pdfUri = FileProvider.getUriForFile(App.getContext(), App.getActivity().getPackageName() + ".provider", pdfFile);
	            
	            intentShareFile.putExtra(Intent.EXTRA_STREAM, pdfUri);

	            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	         // Provide write URI permission
	         intentShareFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); 
	            
	            // Opens the system chooser with a single PDF attached as the stream extra.
	            App.getActivity().startActivity(Intent.createChooser(intentShareFile, "Share PDF using.."));

	        } 
	        else  LogUtils.logInfo("NO existe file: "+pdfFile.getAbsolutePath());
	        
	    }

	    catch (Exception e) 
	    {
	        // Any exception, including one from creating the file, ends up in the dialog as its
	        // string form.
	        e.printStackTrace();
	        DialogHelper.showErrorDialog(String.valueOf(e));
	    }
	    
	}
	
	
//------------------------------------------------------------------------------
	public Bitmap drawTicketImage(Bitmap originalBitmap, String text) 
//------------------------------------------------------------------------------
	{
	    // 1. Crear una copia mutable
        android.graphics.Bitmap.Config config = originalBitmap.getConfig();
        // A bitmap can report no config; ARGB_8888 is used so that the copy still succeeds.
        if (config == null) 
        {
            config = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // Canvas needs a mutable bitmap, so the drawing happens on this copy and the caller's
        // bitmap is left untouched.
        Bitmap mutableBitmap = originalBitmap.copy(config, true);

        // 2. Configurar el Canvas y Paint
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize( App.getActivity().getResources()
        				.getDimensionPixelSize(R.dimen.whatsappFontSize) ); // Tamaño en píxeles
        
        // 3. Medir el texto
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        
        // 4. Dibujar un fondo blanco
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor( Color.WHITE ); 
        // The whole copy is painted white, so only the original's size is kept, not its pixels.
        canvas.drawRect(0, 0, 
        		mutableBitmap.getWidth(), 
        		mutableBitmap.getHeight(), 
        	    backgroundPaint);
        
        // Ascent is negative, so this is the full line height in pixels.
        float newLine = (paint.descent() - paint.ascent());
        // y is an int, so each y += newLine drops the fraction. For a newLine of 18.75, the
        // baselines go 25, 43, 61.
        int y=25;
      
 	    String logotipo = Company.getName();
        // Centered text is drawn at x 0 after StringUtils2.padCenter pads it within 90 minus its
        // length.
        logotipo = StringUtils2.padCenter(logotipo, 90- logotipo.length());
        canvas.drawText(logotipo, 0, y, paint);
        y+=newLine;
        
	    String slogan = Company.getSlogan();
	    slogan = StringUtils2.padCenter(slogan, 90- slogan.length());
        canvas.drawText(slogan, 0, y, paint);
        y+= newLine;
        
        // Ticket No.

        String lineOut = Strings.getStringById(R.string.str_ticket)+": "+ticketNumber+" - Cod: "+code;
        canvas.drawText(lineOut, 10, y, paint);
        y+= newLine;
       	        
        lineOut = Strings.getStringById(R.string.str_fecha)+": "+date; 
        canvas.drawText(lineOut, 10, y, paint);
        y+=newLine;

        canvas.drawText("", 10, y, paint);
        y+=newLine;

        
		// Resumen
        
		for (String line : summaryLines.values())
		{
			
			canvas.drawText(line, 10, y, paint);
			y+=newLine;
		} 			
		
		for (Bet bet: bets)
		{
			
			canvas.drawText( bet.getType(), 10, y, paint); 
			canvas.drawText( bet.getNumber(),  50, y, paint);
			canvas.drawText( bet.getPlay(), 130, y, paint);
			// The amount is right-aligned so that its end sits at x 260, and alignment is set back
			// to LEFT, because later text is drawn from a left x.
			paint.setTextAlign(Paint.Align.RIGHT);			
			canvas.drawText( bet.getFormattedAmount(), 260, y, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			y+=newLine;
		}
				
		String ztext = String.valueOf(betCount);		
		String ztext1 = String.valueOf(total);

		canvas.drawText(Strings.getStringById(R.string.str_total), 10, y, paint);
		// Rellenar con ceros a la izquierda hasta 3 digitos
		ztext = "000".substring( ztext.length() ) + ztext;
		// For betCount 7, "000".substring(1) gives "00", so "007" is drawn. A count of three
		// digits is drawn as it is.
		canvas.drawText( ztext , 50, y, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		// total is drawn through formatThousands, at the same right edge as the bet amounts.
		canvas.drawText( StringUtils2.formatThousands(ztext1), 260, y, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		y+=newLine;

        canvas.drawText("", 10, y, paint);
        y+=newLine;
        
	    lineOut = Company.getTicketFooter1();
	    lineOut = StringUtils2.padCenter(lineOut, 90- lineOut.length());

	    canvas.drawText(lineOut, 0, y, paint);
	    y+=newLine;

	    
	    lineOut = Company.getTicketFooter2();
	    lineOut = StringUtils2.padCenter(lineOut, 90- lineOut.length());
	    
	    canvas.drawText(lineOut, 0, y, paint);
	    y+=newLine;

	    lineOut = Company.getTicketFooter3();
	    lineOut = StringUtils2.padCenter(lineOut, 90- lineOut.length());
	    
	    // The last footer ends the drawing. Nothing checks that y stays inside the bitmap, and a
	    // line whose baseline lies below its height is clipped off.
	    canvas.drawText(lineOut, 0, y, paint);
	          
	          return mutableBitmap;
	}

//------------------------------------------------------------------------------
	public Bitmap drawTicketImageScaled(Bitmap originalBitmap, String text) 
//------------------------------------------------------------------------------
	{

        // Get device display metrics
        DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
        // Same layout as drawTicketImage, but the text size comes from the screen density and
        // every column sits 10 pixels further right.
        float density = metrics.density; // Get DPI density

		
	    // 1. Crear una copia mutable
       android.graphics.Bitmap.Config config = originalBitmap.getConfig();
       if (config == null) 
       {
           config = android.graphics.Bitmap.Config.ARGB_8888;
       }
       Bitmap mutableBitmap = originalBitmap.copy(config, true);

       // 2. Configurar el Canvas y Paint
       Canvas canvas = new Canvas(mutableBitmap);
       Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
       paint.setColor(Color.BLACK);
       // For example, density 2.75 gives 13.75, which is cut to 13 pixels.
       paint.setTextSize( (int)( density*5f) ); // Tamaño segun la densidad
       // A white shadow 1 pixel below each glyph, with a 1-pixel blur radius.
       paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);       

       LogUtils.logTrace("siz: "+ (int)( density*4.5  ) );
       
       // 3. Medir el texto
       Rect textBounds = new Rect();
       paint.getTextBounds(text, 0, text.length(), textBounds);
       
       // 4. Dibujar un fondo blanco
       Paint backgroundPaint = new Paint();
       backgroundPaint.setColor( Color.WHITE ); 
       canvas.drawRect(0, 0, 
       		mutableBitmap.getWidth(), 
       		mutableBitmap.getHeight(), 
       	    backgroundPaint);
       
       float newLine = (paint.descent() - paint.ascent());
       // Starts 5 pixels higher than drawTicketImage, and y is still an int that truncates each
       // line step.
       int y=20;
     
	    String logotipo = Company.getName();
       logotipo = StringUtils2.padCenter(logotipo, 90- logotipo.length());
       canvas.drawText(logotipo, 0, y, paint);
       y+=newLine;
       
   	    String slogan = Company.getSlogan();
   	    slogan = StringUtils2.padCenter(slogan, 90- slogan.length());
       canvas.drawText(slogan, 0, y, paint);
       y+= newLine;
       
       // Ticket No.

       String lineOut = Strings.getStringById(R.string.str_ticket)+": "+ticketNumber+" - Cod: "+code;
       // Left-aligned text starts at x 20 here, and the number and play columns at 60 and 140.
       canvas.drawText(lineOut, 20, y, paint);
       y+= newLine;
      	        
       lineOut = Strings.getStringById(R.string.str_fecha)+": "+date; 
       canvas.drawText(lineOut, 20, y, paint);
       y+=newLine;

       canvas.drawText("", 20, y, paint);
       y+=newLine;

       
		// Resumen
       
       for (String line : summaryLines.values())
       {       	
    	   canvas.drawText(line, 20, y, paint);
    	   y+=newLine;
       } 			
		
		for (Bet bet: bets)
		{
			
			canvas.drawText( bet.getType(), 20, y, paint); 
			canvas.drawText( bet.getNumber(),  60, y, paint);
			canvas.drawText( bet.getPlay(), 140, y, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			// The right edge of the amount column is x 270 here.
			canvas.drawText( bet.getFormattedAmount(), 270, y, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			y+=newLine;
		}
		
		
		String ztext = String.valueOf(betCount);		
		String ztext1 = String.valueOf(total);

		canvas.drawText(Strings.getStringById(R.string.str_total), 20, y, paint);
		// Rellenar con ceros a la izquierda hasta 3 digitos
		ztext = "000".substring( ztext.length() ) + ztext;
		canvas.drawText( ztext , 60, y, paint);
		
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText( StringUtils2.formatThousands(ztext1), 270, y, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		y+=newLine;
		
       canvas.drawText("", 20, y, paint);
       y+=newLine;
		

	    lineOut = Company.getTicketFooter1();
	    lineOut = StringUtils2.padCenter(lineOut, 90- lineOut.length());

	    canvas.drawText(lineOut, 0, y, paint);
	    y+=newLine;

	    
	    lineOut = Company.getTicketFooter2();
	    lineOut = StringUtils2.padCenter(lineOut, 90- lineOut.length());
	    
	    canvas.drawText(lineOut, 0, y, paint);
	    y+=newLine;

	    lineOut = Company.getTicketFooter3();
	    lineOut = StringUtils2.padCenter(lineOut, 90- lineOut.length());
	    
	    canvas.drawText(lineOut, 0, y, paint);
	          
	          return mutableBitmap;
	}

	
//------------------------------------------------------------------------------
	public void addBlankFooter()
//------------------------------------------------------------------------------
	{}
//------------------------------------------------------------------------------
	private void buildLines()
//------------------------------------------------------------------------------
	{	
		// A fresh map on every call, so calling it again does not keep lotteries from an earlier
		// build.
		summaryLines = new HashMap<String,String>();
		
		for (Bet bet: bets)
		{
			// getLotteries is a comma-separated list. Every token must be an id that
			// LotteryRegistry.getLottery resolves, because its result is used directly.
			String[] lotteryIds = bet.getLotteries().split(",");
			
			for (String lotteryId: lotteryIds)
			{
				summaryLines.put( LotteryRegistry.getLottery(lotteryId).getCode(),
						LotteryRegistry.getLottery(lotteryId).getCode()+" -> "+ LotteryRegistry.getLottery(lotteryId).getDescription() );
			}
		}

        // Order of the text lines: header, summary, then bets. The outputs all iterate the same
        // unchanged map, so the summary order matches between the PDF, the images and these lines.
        lines = new ArrayList<String>();
        addHeaderLines();
        addSummaryLines();	// resumen
        addBetLines();
        addBlankFooter();
	}	
	

//------------------------------------------------------------------------------
	private void addLine( String line)
//------------------------------------------------------------------------------
	{ 
		lines.add(line);
	}
	
//------------------------------------------------------------------------------
	private void addHeaderLines()
//------------------------------------------------------------------------------
	{
	    addLine(Company.getName());	    
	    addLine(Company.getSlogan());	    
	    
	    // With getUseVentel of 2 or more the phone line is left out, so the number of header lines
	    // changes.
	    if (Company.getUseVentel()<2) addLine(Company.getPhone());
   	        
	    addLine( String.format("%s", Strings.getStringById(R.string.str_ticket)+": "+ticketNumber+" - Cod: "+code ) );        
	    addLine( String.format("%s", Strings.getStringById(R.string.str_fecha)+": "+date ) );
	    addLine("");
	}
	

//------------------------------------------------------------------------------
	private void addSummaryLines() 
//------------------------------------------------------------------------------
	{
		// Every summary entry gets its own line, and a blank line follows the group.
		for (String line : summaryLines.values())
		{
			addLine( String.format("%s", line ));		
		} 			
		addLine("");
	}

//------------------------------------------------------------------------------
	public void addBetLines()
//------------------------------------------------------------------------------
	{
		for (Bet bet: bets)
		{
			// The play and number widths come from the bet's level and type, so rows with
			// different types or levels need not line up with each other.
			int size = playWidthFor( bet.getLevel() );
			int codeSize = numberWidthFor( bet.getType() );
			// For type "QN", level 1 and amount "10.00" the format is "%-8s %-18s %-14s %10s",
			// giving the type padded to 8, the number to 18, the play to 14 and "$10.00"
			// right-aligned in 10. Values longer than their width are not cut.
			addLine(String.format(  "%-8s %-"+codeSize+"s %-"+size+"s %"+amountWidthFor( bet.getAmount().length() )+"s", bet.getType(),  
					bet.getNumber(),bet.getPlay(),
					"$"+ bet.getAmount() ));
		}		
		// The trailing blank line closes the bet block, as in the summary.
		addLine("");		
	}
	

}
