/*
 * Turns key=value arguments into a map of lowercased keys, dropping a leading '/' or '\' and
 * trimming. A repeated key keeps its first position but takes the later value. contiene lowercases
 * its query, but valor does not, so valor needs a lowercase key.
 */
package servidor.utiles;

import java.util.LinkedHashMap;


public class Parametros
{
	LinkedHashMap<String,String> args = new LinkedHashMap<>();
	
	public Parametros(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			Parametro p = new Parametro(args[i], i);
			this.args.put(p.k, p.v);
		}
	}
	
	public boolean contiene(String par)
	{
		par = par.toLowerCase();
		return args.containsKey(par);
	}
	
	public boolean contieneNoNulo(String par)
	{
		par = par.toLowerCase();
		return args.containsKey(par) && (args.get(par) != null);
	}
	
	public String valor(String k)
	{
		return args.get(k);
	}
	
	public class Parametro
	{
		public String k = null;
		public String v = null;
		public boolean barrado = false;
		public int pos;
		
		public Parametro(String s, int pos)
		{
			// Only the text up to a second '=' counts: "a=b=c" gives key "a" and value "b"; with
			// no '=' the value stays null.
			String pp[] = s.split("=");
			k = pp[0].toLowerCase();
			if (k.startsWith("/") || k.startsWith("\\")) 
			{
				barrado = true; 
				k = k.substring(1).trim();
			}
			if (pp.length > 1) v = pp[1].trim();
			this.pos = pos;
		}
	}
}
