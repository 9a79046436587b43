/*
 * Stores, for each ticket prefix before the first '-', the latest second field, sorted by prefix.
 * generarDatosParaMostrar joins the pairs as "k-v" separated by '=', e.g. "B-2=C-5". Text with no
 * '-' is ignored.
 */
package servidor.utiles;

import java.util.TreeMap;

public class ListaTickets
{	
	TreeMap<String,String> lista = new TreeMap<>();

	public void put(String ticket)
	{
		String[] p = Global.split(ticket,'-');
		if (p.length > 1) lista.put(p[0],p[1]);			
	}

	public String generarDatosParaMostrar()
	{
		StringBuilder sb = new StringBuilder();
		for (String k : lista.keySet())
			sb.append(k).append("-").append(lista.get(k)).append("=");
		if (sb.length() > 1) sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
