package servidor.comunicaciones;

import java.util.Date;
import java.util.logging.Level;

import org.quickserver.net.server.ClientHandler;

import servidor.ServidorMain;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

/**
 * servidor/comunicaciones/Mensaje.java
 * ------------------------------------
 * Es la clase base para todos los mensajes que se reciben de los clientes.
 * Se usan para ser puestos en la cola a la espera de procesar.
 */

 /*
  * Aprovechamos aqui la jerarquía de mensajes de modo similar a cliente
  */

public class Mensaje {
	String textoMensaje;
	String ip="noIp";
	int codigo;
	protected String argumentos;
	public String[] params;
	ClientHandler handler;
	Date marcaTiempo;
	boolean ok=false;
	boolean urgente=false;/*mensajes que debe atender de inmediato sin hacer cola*/
	public long indiceCola;
	        
	public int getCodigo(){ return codigo;}
	
	protected Mensaje(){ /*Usado solo para las subclases de Mensaje */
	
	}
	protected Mensaje(String comando,ClientHandler handler){
		this.handler=handler;
		// Messages without a handler are ones the server posts to itself, such as the 503
		// disconnection.
		if(handler==null) ip="autoEnvio"; else ip=handler.getSocket().getInetAddress().toString();
		textoMensaje=comando;  /*el texto recibido completo*/
		try{
			// The first three characters are the numeric code and the rest are '|'-separated
			// arguments; e.g. "405A|B" gives code 405 and params ["A","B"].
			codigo=Integer.parseInt(comando.substring(0,3));
			argumentos=comando.substring(3);
			params=Global.split(argumentos,'|');
			ok=true;
		} catch (Exception exc){
			// On failure ok stays false, so handleCommand silently drops the message.
			ServidorMain.log.log(Level.WARNING, "Excepcion al procesar el mensaje ''{0}''", comando);
		}
	}
	
	public boolean esValido(){
		return ok;
	}
	
	public ClientHandler getHandler(){ return this.handler; }
	
	public int numParams(){ return params.length;}
	
	/**
	 * Returns -1 both for a missing index and for a non-numeric value, so -1 cannot be a real
	 * parameter.
	 */
	public int getIntParam(int idx){
		try{
			if(idx>=params.length) return -1;
			else return Integer.parseInt(params[idx]);
		}catch(Exception exc){}
		return -1;
	}
	
	public String mensaje(){ return textoMensaje;}
	
	@Override
	public String toString(){
		return Fecha.formatoHoraHMS(marcaTiempo)+"|"+textoMensaje;
	}
	
	public String toString2(){
		return String.format( "%1$s %2$3d %3$s", Fecha.formatoHoraHMSm(marcaTiempo),codigo,argumentos);
	}
	
	public String toString3(){
		try{
			// Any formatting error falls back to raw text plus the sender rather than throwing.
			return String.format("%1$15s %2$7d %3$s %4$3d %5$s", ip,indiceCola,Fecha.formatoHoraHMSm(marcaTiempo),codigo,argumentos);
		}catch(Exception exc){
			return textoMensaje+" desde "+ip+"\nexc: "+exc.getMessage();
		}
	}
	
	public String toString4(){
		return Fecha.formatoHoraHMS(marcaTiempo)+"|"+ip+"|"+argumentos;
	}
	
	/*
	 * Crea un mensaje según el destinatario
	 */
	public static final Mensaje nuevoMensaje(String str,ClientHandler handler){
		// The first digit of the code selects the subclass; unknown leading digits or strings
		// shorter than 3 give null.
		if(str.length()>2){
			switch(str.charAt(0)){
				case '0': return (new MensajeOperador(str,handler));
				case '1':  return (new MensajeAdministrador(str,handler));
				case '8': return (new MensajeCargador(str,handler));
				case '2': return (new MensajeMonitor(str,handler));
				case '4': return (new MensajeGestor(str,handler));
				case '5': return (new MensajeInterno(str,handler));
			}
		}
		return null;
	}
	/*
	 * Se crea un mensaje vacio porque para este caso es mejor que no se haga NADA
	 * y no revisar dependiendo de la subclase en cada acción
	 */
	public void procesar(){}
}
