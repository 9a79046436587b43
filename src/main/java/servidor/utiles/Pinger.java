/*
 * Pings a set of client addresses over and over on a low-priority daemon thread. It runs the
 * system ping command and reads its output for reply times and the lost-packet count. Destinations
 * that lost packets are logged. comenzar with a positive number of seconds stops after that time,
 * and 0 runs until parar. Each round holds the synchronized map's lock, so adding a destination
 * waits until the round ends.
 */
package servidor.utiles;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servidor.clientes.Cliente;
import servidor.datos.LogGenerico;

public class Pinger
{
	/**
	 * Address mapped to the text written before it in the log; the first description added for an
	 * address stays.
	 */
	public final Map<String, String> clientes;
	Pattern regexRespuesta, regexPerdidos;
	volatile boolean interrumpido = false;
	boolean pinging = false;
	Thread hilo;
	long milisecs;
	long horaComienzo;

	public Pinger()
	{
		clientes = Collections.synchronizedMap(new HashMap<String, String>());
		// The first group captures the milliseconds after "tiempo=" or "tiempo<" in a reply line;
		// the second pattern captures the lost-packet count.
		regexRespuesta = Pattern.compile("^Respuesta .* tiempo[=<](\\d*)m.* TTL=\\d*");
		regexPerdidos = Pattern.compile("\\s*Paquetes.*perdidos = (\\d*).*");		
	}

	public void comenzar(int segundos)
	{
		// Returns at once while an earlier run's thread is still pinging.
		if (pinging) return;
		interrumpido = false;
		milisecs = segundos * 1000;
		hilo = new Thread(() -> 
		{ 
			pinging = true; 
			ejecutar();
			pinging = false;
		}); 
		hilo.setPriority(Thread.MIN_PRIORITY);
		hilo.setName("Hilo PING");
		hilo.setDaemon(true);
		hilo.start();
	}
	
	public void comenzar() { comenzar(0); }

	public void parar()
	{
		interrumpido = true;
	}

	public boolean nuevoDestino(Cliente cli)
	{
		String ip = cli.ipAdd;
		// An address already present keeps its description; the result is true in every case.
		if (!clientes.containsKey(ip)) 
			clientes.put(ip,cli.tipo+" ");
		return true;	
	}

	/**
	 * True if the iterator gave any client, even when every address was already present.
	 */
	public boolean nuevoDestino(Iterator it, String descr)
	{
		boolean algunos = false;
		while (it.hasNext())
		{
			Cliente cliente = (Cliente) it.next();
			if (!clientes.containsKey(cliente.ipAdd)) 
				clientes.put(cliente.ipAdd,descr);
			algunos = true;
		}
		return algunos;
	}

	public void ejecutar()
	{
		horaComienzo = System.currentTimeMillis();
		while (true)
		{
			if (interrumpido) break;
			// With milisecs 0 there is no time limit.
			if (milisecs > 0 && System.currentTimeMillis() - horaComienzo > milisecs)
			{
				interrumpido = true;
				break;
			}
			try
			{   
				// Rounds follow each other with no pause, and each ping call waits for its command
				// to finish.
				synchronized(clientes)
				{
					for (String ip : clientes.keySet())
					{
						String desc = clientes.get(ip);
						ping(desc,ip);	
					}
				}
			} catch (Exception e) {}
		}
	}

	void ping(String descripcion, String ip)
	{
		try
		{
			Process proceso = Runtime.getRuntime().exec("ping "+ip);
			BufferedReader bis = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
			String s;
			LogGenerico log = Global.main.logMensajesSalientes;
			// tiempoMenor starts high so the first reply lowers it.
			int tiempoMenor = 9999999, tiempoMayor = 0, perdidos = 0;
			while ((s = bis.readLine()) != null)
			{
				Matcher match = regexRespuesta.matcher(s);
				if (match.matches())
				{
					// The captured number is the time of each reply line, in ms, and it feeds
					// tiempoMenor and tiempoMayor.
					int tiempo = Integer.parseInt(match.group(1));
					if (tiempo < tiempoMenor) tiempoMenor = tiempo;
					if (tiempo > tiempoMayor ) tiempoMayor  = tiempo;
					continue;
				}
				match = regexPerdidos.matcher(s);
				if (match.matches()) 
					perdidos = Integer.parseInt(match.group(1));
			}
			bis.close();
			proceso.waitFor();
			// Nothing is logged without losses. The time range is added only when fewer than 4
			// packets were lost.
			if (perdidos > 0)
			{
				log.escribir(Fecha.formatoHoraHMS(new Date())+"  "+descripcion+ip);
				log.escribir("  Perdidos: "+perdidos);
				if (perdidos < 4) log.escribir("  Tiempo entre "+tiempoMenor+" y "+tiempoMayor);
			}
		} catch (Exception e) {}
	}
}
