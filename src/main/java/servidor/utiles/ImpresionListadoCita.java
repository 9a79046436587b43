/*
 * Prints the appointment candidate list as a ruled table over as many pages as needed. The
 * constructor builds the header with the current date and time and shows the print dialog. It then
 * sets the margins, installs Pagina as the Printable and loads a sorted copy of the candidates.
 * imprimir runs the job only when the dialog was accepted. The print system then calls
 * Pagina.print for each page index, and Pagina keeps its position in the sorted list between those
 * calls.
 */
package servidor.utiles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.print.PrintService;

import servidor.comunicaciones.GestorColas;
import servidor.datos.TablaCandidatos;
import servidor.datos.base.RegistroCandidatos;

public class ImpresionListadoCita
{
	PrinterJob pj;
	PrintService prt;
	ArrayList<RegistroCandidatos> candidatos = new ArrayList<>();
	/**
	 * Fixed when the list is loaded; printing ends when the cursor reaches this count.
	 */
	int numCandidatos;
	Font fntNormal = new Font("Courier new",Font.PLAIN,10);
	Font fntNegrita = new Font("Courier new",Font.BOLD,10);
	String cabecera;
	/**
	 * False when the print dialog was cancelled: nothing is printed then.
	 */
	boolean aceptado;
	/**
	 * Points per millimetre: 72 points per inch over 25.4 mm per inch, about 2.835, so pmm(10) is
	 * about 28.35 points.
	 */
	static final float puntosMm = (72/25.4f);
	
	public ImpresionListadoCita()
	{
		Date ahora = new Date();
		// The header ends in "pag." because imprimeCabecera appends the page number to it.
		cabecera = "LISTADO DE CITA PREVIA DEL DIA "+Fecha.formatoFechaCorta(ahora)+"    obtenido a las "+Fecha.formatoHoraHM(ahora)+"          pag.";
		pj = PrinterJob.getPrinterJob();
		// The dialog opens inside the constructor, so construction waits for the user's answer.
		aceptado = pj.printDialog();
		PageFormat format = pj.defaultPage();
		Paper papel = format.getPaper();
		// Margins of 10 mm at left and top and 10 mm at the right; subtracting 25 mm from the
		// height leaves 15 mm at the bottom.
		papel.setImageableArea(pmm(10), pmm(10), papel.getWidth()-pmm(20), papel.getHeight()-pmm(25));
		format.setPaper(papel);
		pj.setPrintable(new Pagina(),format);
		
		cargarTabla();
	}
	
	void cargarTabla()
	{
		TablaCandidatos cand = GestorColas.getGestor().tablaCandidatos;
		// Works on a copy, so sorting does not reorder the table's own list; the record objects
		// themselves are shared.
		candidatos = (ArrayList) cand.registros().clone();
		Comparador comparador = new Comparador();
		Collections.sort(candidatos,comparador);
		numCandidatos = candidatos.size();		
	}
	
	public void imprimir()
	{
		if (!aceptado) return;
		try
		{
			pj.print();
		}
		catch (Exception exc) 
		{
			System.err.println(" ** ERROR al imprimir listado de candidatos ** " + exc.getMessage());
		}
	}
	
	float pmm(double mm) { return (float) (mm * puntosMm); }
	float pmm(float mm ) { return mm * puntosMm; }
	float pmm(int mm   ) { return mm * puntosMm; }

	/**
	 * Orders by appointment time and breaks ties by the time the candidate was present; a null
	 * time is replaced by Fecha.TimestampNulo and sorts where that value does.
	 */
	class Comparador implements Comparator<RegistroCandidatos>
	{
		@Override
		public int compare(RegistroCandidatos r1, RegistroCandidatos r2)
		{
			Timestamp t1 = r1.getHoraCita(), t2 = r2.getHoraCita();
			if (t1 == null) t1 = Fecha.TimestampNulo;
			if (t2 == null) t2 = Fecha.TimestampNulo;
			int v = t1.compareTo(t2);
			if (v == 0)
			{
				t1 = r1.getHoraPresente(); t2 = r2.getHoraPresente();				
				if (t1 == null) t1 = Fecha.TimestampNulo;
				if (t2 == null) t2 = Fecha.TimestampNulo;
				return t1.compareTo(t2);
			}
			return v;
		}
	}

	class Pagina implements Printable
	{
		/**
		 * Baseline of the row being drawn, reset to 0 at the top of each page.
		 */
		float posY = 0;
		Graphics2D g2;
		Rectangle2D r2d;
		FontRenderContext frc;
		int numRegistro = 0;
		boolean terminado = false;
		int primerRegistroPagina = 0;
		/**
		 * Index of the next record to draw; it carries over from one page call to the next.
		 */
		int cursor = 0;
		/**
		 * The page last started: a further call for the same page, however many the print system
		 * makes, redraws the same records instead of advancing.
		 */
		int paginaActual = -1;
		boolean columnasCalculadas = false;
		/**
		 * Nine x positions: the left edges of the eight columns, with the table's right edge in
		 * the last one.
		 */
		float columnas[] = new float[9];
		/**
		 * Padding inside a cell; d2 covers both sides.
		 */
		float d = 3;
		float d2 = d*2;
		Line2D linea = new Line2D.Float();
		BasicStroke lapiz = new BasicStroke(0.2f);
		float posY1, posY2;

		// Cada página se puede pedir varias veces: en cada nueva pasada se vuelve al primer registro de la página
		@Override
		public int print(Graphics g, PageFormat pf, int indicePag)
		{
			if (indicePag == paginaActual)
				cursor = primerRegistroPagina;
			else
			{
				// After the last record, the call for the next page reports there are no more pages.
				if (terminado) return Printable.NO_SUCH_PAGE;
				primerRegistroPagina = cursor;
				paginaActual = indicePag;
			}

			// Moves the origin to the imageable area so all drawing starts at 0,0.
			g2 = (Graphics2D) g;
			g2.translate((int)pf.getImageableX(), (int)pf.getImageableY());
		    g2.setStroke(lapiz);
		    // Done on the first call only. It also sets r2d, the "M" bounds whose height is used
		    // as the row height everywhere, so nothing may draw before it.
		    if (!columnasCalculadas) calculaColumnas();
		    posY = 0;
		    imprimeCabecera(indicePag + 1);
		    ponFuente(fntNormal);
		    g2.setColor(Color.black);

			while (true)
			{
				// An empty list still gives one page with just the header. The page where the list
				// runs out reports PAGE_EXISTS, and terminado makes the next index report
				// NO_SUCH_PAGE.
				if (cursor == numCandidatos)
				{
					terminado = true;
					return Printable.PAGE_EXISTS;
				}
				RegistroCandidatos reg = candidatos.get(cursor);
				cursor++;         
				imprimeColumna(reg.getNif(),0);
				imprimeColumna(reg.getNombre(),1);
				imprimeColumna(Fecha.formatoHoraHM(reg.getHoraCita()),2);
				imprimeColumna(Fecha.formatoHoraHM(reg.getHoraCalculada()),3);
				imprimeColumna(reg.getNumeroTicket(),4);
				imprimeColumna(reg.getCola(),5);
				imprimeColumna(reg.getMesa(),6);
				imprimeColumna(reg.getEstado(),7);

				// The fit test follows the drawing, so a page stops once one more row would pass
				// the imageable height: with rows 11 points tall and a height of 700, it stops
				// when posY exceeds 689.
				if (posY + (float) r2d.getHeight() > pf.getImageableHeight()) break;
			}
			return Printable.PAGE_EXISTS;
		}		
		
		void dibujaLinea(float x1, float y1, float x2, float y2)
		{
			linea.setLine(x1,y1,x2,y2);
			g2.draw(linea);
		}
		
		/**
		 * Prints the bold title line and a 2-point gap, then the rule above the column-name row.
		 * The bold font stays set until print switches back to the normal one.
		 */
		void imprimeCabecera(int indicePag)
		{
			ponFuente(fntNegrita);
			imprimeLinea(cabecera + indicePag);
		    posY += 2;
		    dibujaLinea(columnas[0],posY+2,columnas[8],posY+2);
		    imprimeColumna("NIF",     0);
		    imprimeColumna("NOMBRE",  1);
		    imprimeColumna("H.CITA",  2);
		    imprimeColumna("H.CALC",  3);
		    imprimeColumna("TIQUE",   4);
		    imprimeColumna("COLA",    5);
		    imprimeColumna("MESA",    6);
		    imprimeColumna("EST.",    7);
		}

		void ponFuente(Font fuente)
		{
			g2.setFont(fuente);
			frc = g2.getFontRenderContext();
		}


		void imprimeLinea(String txt)
		{
			// Advances by the row height cut down to whole points and draws from the left edge.
			posY += (float) (int) r2d.getHeight();
			g2.drawString(txt, 0f, posY);
		}

		/**
		 * Column 0 starts a new row: it records its top and bottom, advances posY, and draws the
		 * bottom rule and the left border. Columns 1 to 7 reuse those values, so each row must
		 * begin with column 0. Every column draws its text d points inside its left edge and then
		 * its right border.
		 */
		void imprimeColumna(String txt, int col)
		{
			if (col == 0)
			{
				posY1 = posY+2;
				posY += (float) r2d.getHeight();
				posY2 = posY+2;
				dibujaLinea(columnas[0],posY2,columnas[8],posY2);
				dibujaLinea(columnas[0],posY1,columnas[0],posY2);
			}
			g2.drawString(txt, columnas[col] + d ,posY);
			dibujaLinea(columnas[col+1],posY1,columnas[col+1],posY2);
		}
		
		/**
		 * Widths are counts of "M" widths plus d2: 9 for NIF, 40 for the name, 6 for each of the
		 * two times and the ticket, and 4 for queue, desk and state. With m = 6, columnas[1] is
		 * 1+54+6 = 61 and columnas[2] is 61+240+6 = 307.
		 */
		void calculaColumnas()
		{
			ponFuente(fntNormal);
		    r2d = g2.getFont().getStringBounds("M", frc);
		    int m = (int) r2d.getWidth();
		    columnas[0] = 1;
		    columnas[1] = columnas[0] + (9*m) + d2;
		    columnas[2] = columnas[1] + (40*m) + d2;
		    columnas[3] = columnas[2] + (6*m) + d2;
		    columnas[4] = columnas[3] + (6*m) + d2;
		    columnas[5] = columnas[4] + (6*m) + d2;
		    columnas[6] = columnas[5] + (4*m) + d2;
		    columnas[7] = columnas[6] + (4*m) + d2;
		    columnas[8] = columnas[7] + (4*m) + d2;
		    columnasCalculadas = true;
		}
	}
}
