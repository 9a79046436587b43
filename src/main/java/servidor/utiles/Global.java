/*
 * Static helpers and shared state for the server: public references and flags, string splitting,
 * padding and truncation, boolean and code formatting, console messages that depend on debug or
 * verbose mode, and reading, writing and pruning of files. The file helpers catch every exception
 * themselves. On failure they return null or simply do nothing, so callers must check for null.
 */
package servidor.utiles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.datos.TablaPuestos;

public class Global
{
	static public ServidorMain main;
	static public TablaPuestos tablaPuestos;
	
	static public boolean modoDepuracion = true;	
	static public String passwordServidorSql = "";
	static public int registrosRecibidosDIT = 0;
	static public String idServidor;
	static public boolean modoAutomatico = false;
	static public int numMonitoresNecesarios = 0;
	/**
	 * Formats with no grouping and at least three integer digits, e.g. 7 becomes "007" and 1234
	 * stays "1234".
	 */
	static private final NumberFormat nf;

	static
	{
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMinimumIntegerDigits(3);
	}
	
	/**
	 * Cuts at every separator and keeps empty fields in the middle and at the start, but a
	 * trailing empty field is dropped: "a||b|" on '|' gives ["a","","b"], "|a" gives ["","a"] and
	 * "" gives an empty array.
	 */
	static public synchronized String[] split(String s, char separador)
	{
		ArrayList<String> array  = new ArrayList<String>();
		int i, comi = 0;

		for(i = 0; i < s.length(); i++)
			if (s.charAt(i) == separador)
			{
				array.add(s.substring(comi, i));
				comi = i + 1;
			}

		if (comi < s.length()) array.add(s.substring(comi));

		String[] res = new String[array.size()];
		return array.toArray(res);
	}
	
	static public String formateaCodigo(int codigo)
	{
		return nf.format(codigo);
	}
	
	static public void sleep(int miliseg)
	{
		try 
		{
			// Clears any pending interrupt first, so a stale flag does not end the sleep at once;
			// an interrupt during the sleep is only logged as a warning.
			Thread.interrupted();
			Thread.sleep(miliseg);
		} 
		catch (Exception exc) 
		{
			ServidorMain.log.log(Level.WARNING,"Se interrumpio sleep({0}):{1}",new Object[] {miliseg,exc.getMessage()});
		}
	}
		
	static public String btos(boolean v)
	{
		return v ? "1" : "0";
	}
	
	/**
	 * The test ignores case, so "1", "s" and "S" are true and anything else is false; a null
	 * argument throws.
	 */
	static public boolean stob(String s)
	{
		s = s.toUpperCase();
		return s.equals("1") || s.equals("S");
	}
	
	static public void mensajeDep(String s)
	{
		if (modoDepuracion)
			System.out.println(s);
	}

	/**
	 * Appends '#' after every line, including the last, then turns each '|' into '·': lines "a|b"
	 * and "c" give "a·b#c#". Returns null if the file is missing, which is also reported on
	 * stderr, or if reading fails.
	 */
	static public String preparaCodigoScript(String fichero)
	{
		BufferedReader bf;
		String bufer="";
		String s;
		try
		{
			File file = new File(fichero);
			if (!file.exists()) {
				System.err.println(fichero+" no encontrado");
				return null;
			}

			bf = new BufferedReader(new FileReader(file));
			while ((s = bf.readLine()) != null)
				bufer += s + "#";

			bf.close();
			bufer = bufer.replaceAll("\\|", "·");
		}
		catch (Exception exc) {return null;}
		return bufer;
	}

	/**
	 * Deletes files in path whose names start with raiz and that were last modified more than
	 * numDias days before now; a failed delete or any error goes unnoticed.
	 */
	static public void borrarLogsAntiguos(String path, String raiz, int numDias)
	{	
		try
		{
			File dirLogs = new File(path);
			File[] logs = dirLogs.listFiles((File dir, String name) -> name.startsWith(raiz));
			if (logs == null || logs.length == 0) return;
			
			GregorianCalendar gc = new GregorianCalendar();
			gc.add(GregorianCalendar.DAY_OF_YEAR, -numDias);
			for (File f : logs)
				if (f.lastModified() < gc.getTimeInMillis())
					f.delete();
		}
		 catch (Exception e) {}
	}
	
	public static String StringFromChars(char c, int n)
	{
		char[] array = new char[n];
		Arrays.fill(array, c);
		return new String(array);
	}

	public static String espacios(int n)
	{
		return Global.StringFromChars(' ', n);
	}
	
	/**
	 * Pads on the left, which right-aligns: ("7",3) gives "  7". Text already n or longer is
	 * returned whole, not cut.
	 */
	public static String ajustarIzq(String s, int n)
	{
		if (s.length() >= n ) return s;
		return espacios(n - s.length())+s;
	}
	
	public static String ajustarDer(String s, int n)
	{
		if (s.length() >= n ) return s;
		return s+espacios(n - s.length());
	}
	
	/**
	 * Unlike the padding helpers, left and right cut: left("abcdef",3) is "abc" and
	 * right("abcdef",3) is "def".
	 */
	public static String left(String s, int n)
	{
		if (s.length() <= n) return s;
		return s.substring(0,n);
	}

	public static String right(String s, int n)
	{
		if (s.length() <= n) return s;
		return s.substring(s.length() - n,s.length());
	}
	
	/**
	 * Silent unless the configuration's verbose mode is on; joins each argument's toString with no
	 * separator, so a null argument throws.
	 */
	static private void msjCond(boolean rojo, Object... vars)
	{
		if (!Configuracion.getConfiguracion().modoVerboso) return;
		StringBuilder sb = new StringBuilder();
		for(Object var : vars) sb.append(var.toString());
		if (rojo) System.err.println(sb.toString()); else System.out.println(sb.toString());
	}

	static public void msjCondNormal(Object... vars) { msjCond(false, vars); }
	static public void msjCondRojo(Object... vars) { msjCond(true, vars); }
	
	
	/**
	 * Puts '\r' after every line, the last included; returns null on any error.
	 */
	static public String leerFichero(String ruta)
	{
		BufferedReader bf;
		String linea;
		try
		{
			StringBuilder sb = new StringBuilder(1000);
			bf = new BufferedReader(new FileReader(ruta));
			while ((linea = bf.readLine()) != null) sb.append(linea).append('\r');
			bf.close();
			return sb.toString();
		}
		catch (Exception exc) {return null;}
	}

	/**
	 * Replaces the whole file with contenido; errors are ignored.
	 */
	static public void guardarFichero(String ruta, String contenido)
	{
		try
		{
			BufferedWriter bf = new BufferedWriter(new FileWriter(ruta));
			bf.write(contenido, 0, contenido.length());
			bf.close();
		}
		catch (Exception exc) {}
	}
}
