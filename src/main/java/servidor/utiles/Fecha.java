/*
 * Shared date and time helpers: formatting into fixed patterns, parsing day/month/year text,
 * shifting times, and building times relative to the present. Formatters return "" for a null
 * date, and the SQL variants return an empty quoted literal instead.
 */
package servidor.utiles;

import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class Fecha {
	
	static final SimpleDateFormat timeFormatHM		= new SimpleDateFormat("HH:mm");
	static final SimpleDateFormat timeFormatHMS		= new SimpleDateFormat("HH:mm:ss");
	static final SimpleDateFormat timeFormatHMSm	= new SimpleDateFormat("HH:mm:ss.SSS");
	static final SimpleDateFormat dateFormatDMA	= new SimpleDateFormat("dd/MM/yyyy");
	static final SimpleDateFormat dateFormatSQL	= new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	static final SimpleDateFormat dateFormatSQLCorto	= new SimpleDateFormat("yyyyMMdd");

	public static final Timestamp TimestampNulo = new Timestamp(0);

    public static final Date DateNulo = new Date(0);	
    
    /**
     * The text of the epoch-zero Timestamp, used as the representation of "no time".
     */
    public static final String horaNula = TimestampNulo.toString();

	public static Timestamp ahora(){
		return new Timestamp(System.currentTimeMillis());
	}
	
	
	public static Timestamp ahoraRestada(long tiempo){
		return new Timestamp(System.currentTimeMillis() - tiempo);
	}
	
	public static Timestamp horaCorregida(Timestamp hora){
		// Subtracts the offset measured by the synchronizer: at 12:00:05 with a difference of 5000
		// ms, the result is 12:00:00.
		return new Timestamp(hora.getTime() - Global.main.sincronizador.milisegundosDiferencia);
	}


	
	public static String formatoHoraHM(Date d){
		if(d == null){
			return "";
		}
		return timeFormatHM.format(d);
	}
	
	public static String formatoHoraHMS(Date d){
		if(d == null){
			return "";
		}
		return timeFormatHMS.format(d);
	}

	public static String formatoHoraHMSm(Date d){
		if(d == null){
			return "";
		}
		return timeFormatHMSm.format(d);
	}
	
	public static String formatoFechaCorta(Date d){
		if(d == null){
			return "";
		}
		return dateFormatDMA.format(d);
	}	
	
	public static String formatoFechaSQL(Date d){
		if(d == null){
			return "''";
		}
		// Wrapped in single quotes so it can be dropped directly into an SQL statement as a
		// yyyyMMdd HH:mm:ss literal.
		return "'" + dateFormatSQL.format(d) + "'";
	}
	
	public static String formatoFechaSQLCorto(Date d){
		if(d == null){
			return "''";
		}
		return "'" + dateFormatSQLCorto.format(d) + "'";
	}	
	
	public static Date parseFecha(String fechaTxt){
		try{
			return dateFormatDMA.parse(fechaTxt);
		}catch(Exception exc){
			// Unparsable text gives the epoch, the same instant as DateNulo.
			return new Date(0);
		}
	}
	
	public static Date convertirHora(String hora){
		try{
		    Format formatodiahora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		    // Puts today's date in front of an HH:mm:ss time, so "09:30:00" gives today at
		    // 09:30:00; any other format returns null.
		    String fechaDia = formatoFechaCorta(new Date()) + " " + hora;
		    return (Date) formatodiahora.parseObject(fechaDia);
		}catch(ParseException e){
		    return null;
		}
	}
	
	public static Date ajusteAleatorioHora(Date hora,int minutos){
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(hora);
		
		Random random = new Random(System.currentTimeMillis());
		// nextInt gives 0 up to minutos*120 minus 1, and subtracting minutos*60 centres the range:
		// with 5 minutes, the shift is −300 to 299 seconds. A minutos value of 0 makes nextInt
		// throw.
		int segundos = random.nextInt(minutos*60*2);
		segundos -= minutos*60;
		
		gc.add(GregorianCalendar.SECOND,segundos);
		
		return gc.getTime();
	}
	
	public static Timestamp arreglarParaHoy(Timestamp t){
		GregorianCalendar hoy = new GregorianCalendar();
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		gc.set(GregorianCalendar.YEAR, hoy.get(GregorianCalendar.YEAR));
		gc.set(GregorianCalendar.DAY_OF_YEAR, hoy.get(GregorianCalendar.DAY_OF_YEAR));
		
		// Keeps the time of day but moves it to today's date, changing the Timestamp passed in,
		// which is also the one returned.
		t.setTime(gc.getTimeInMillis());
		
		return t;
	}
	
	
	public static Date addDias(Date d, int n){
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(d);
		
		cal.add(GregorianCalendar.DAY_OF_YEAR, n);
		
		// The result is a java.sql.Date, which callers can use wherever a Date is expected.
		return new java.sql.Date(cal.getTimeInMillis());
	}

}
