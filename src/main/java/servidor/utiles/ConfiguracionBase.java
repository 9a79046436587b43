/*
 * Reads a key=value text file into an ordered list of Dato entries. Blank lines and lines starting
 * with "#" are kept under the key "##", so guardar rewrites the file in its original order.
 * Lookups ignore case and return the first match. The typed valor overloads return the given
 * default when a key is missing or cannot be parsed.
 */
package servidor.utiles;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import servidor.ServidorMain;

public class ConfiguracionBase{

	protected ArrayList<Dato> data = new ArrayList<Dato>();
	protected String nombreFichero;

	public boolean cargar(String fichero){
		nombreFichero = fichero;
		
		try{
			BufferedReader bf = new BufferedReader(new FileReader(fichero));
			
			String linea;
			while((linea = bf.readLine()) != null){
				add(linea);
			}
			bf.close();
			
			return true;
		}catch(Exception exc){
			System.out.println(exc.getMessage());
			return false;
		}
	}
	
	void add(String linea){
		String[] pp;
		String clave;
		String valor;
		
		linea = linea.trim();
		// Lines are trimmed before they are stored, so indentation is lost when the file is saved.
		if(linea.length() != 0 && !linea.startsWith("#")){
			// Only the first two pieces are used: "a=b=c" stores "b" under "a", while "clave=" or
			// "clave" stores "".
			pp = linea.split("=");
			
			clave = pp[0].trim();
			valor = "";
			if(pp.length > 1){
				valor = pp[1].trim();
			}
			ponValor(clave,valor);
		}else{
			Dato dato = new Dato("##",linea);
			data.add(dato);
		}
	}
	
	protected void ponValor(String clave,String valor){
		Dato dato = buscar(clave);
		if(dato == null){
			dato = new Dato(clave,valor);
			data.add(dato);
		}else{
			// A repeated key overwrites the value but keeps the position where the key first
			// appeared.
			dato.valor = valor;
		}
		
	}
	
	public Dato buscar(String clave){
		Dato d;
		
		for(int i = 0; i < data.size(); i++){
			d = data.get(i);
			if(d.clave.equalsIgnoreCase(clave)){
				return d; 
			}
		}
		return null;
	}

	public boolean guardar(){
		Dato d;
	
		
		try{
			// Overwrites the file named in the last cargar call; if cargar was never called, the
			// exception is caught and false is returned.
			PrintWriter pw = new PrintWriter(new FileOutputStream(nombreFichero,false));
			for(int i = 0; i < data.size(); i++){
				d = data.get(i);
				if(d.clave.equals("##")){
					pw.println(d.valor);
				}else{
					pw.println(d.clave + "=" + d.valor);
				}
			}
			pw.close();
			
			return true;
		}catch(Exception exc){
			System.out.println(exc.getMessage());
			return false;
		}
	}

	/*
	 * 
	 * funciones de leer valores
	 *
	 */
	protected String valor(String clave){
		Dato dato = buscar(clave);
		if(dato == null){
			return null;
		}
		return dato.valor;
	}

	protected String valor(String clave,String porDefecto){
		Dato dato = buscar(clave);
		if(dato == null){
			return porDefecto;
		}
		
		String s = dato.valor;
		// Strips one leading and one trailing double quote, so "\"abc\"" gives abc. Only this
		// String overload with a default strips quotes; valor(clave) returns the raw value.
		s = s.replaceFirst("^\"", "");
		s = s.replaceFirst("\"$", "");
		
		return s;
	}

	protected int valor(String clave,int porDefecto){
		Dato dato = buscar(clave);
		if(dato == null){
			return porDefecto;
		}
		
		try{
			return Integer.parseInt(dato.valor);
		}catch(NumberFormatException exc){
			return porDefecto;
		}
	}

	protected long valor(String clave,long porDefecto){
		Dato dato = buscar(clave);
		if(dato == null){
			return porDefecto;
		}
		
		try{
			return Long.parseLong(dato.valor);
		}catch(NumberFormatException exc){
			return porDefecto;
		}
	}

	protected double valor(String clave,double porDefecto){
		Dato dato = buscar(clave);
		if(dato == null){
			return porDefecto;
		}
		
		try{
			return Double.parseDouble(dato.valor);
		}catch(NumberFormatException exc){
			return porDefecto;
		}
	}
	
	protected boolean valor(String clave,boolean porDefecto){
		Dato dato = buscar(clave);
		if(dato == null){
			return porDefecto;
		}

		// Only "si", in any case, counts as true; any other present value, including "true", gives
		// false.
		if(dato.valor.equalsIgnoreCase("si")){
			return true;
		}else{
			return false;
		}
	}
	
	protected Date valor(String clave,Date porDefecto){
		Dato dato = buscar(clave);

		try{
			if(dato != null){
				// Expects dd/MM/yyyy. A parse failure logs a warning and returns the default, and
				// a missing key returns the default without logging.
				SimpleDateFormat dateFormatDMA	= new SimpleDateFormat("dd/MM/yyyy");
				return dateFormatDMA.parse(dato.valor);
			}
		}catch(ParseException exc){
			String msg = "Valor de fecha ERRONEO en campo " + clave + " en " + nombreFichero;
			ServidorMain.log.warning(msg);			
			return porDefecto;
		}
		
		return porDefecto;
	}
	
	protected class Dato {
		public String clave;
		public String valor;
		
		public Dato(String clave,String valor){
			this.clave = clave;
			this.valor = valor;
		}
		
		public String toString(){
			return clave + " = " + valor;
		}
	}

}
