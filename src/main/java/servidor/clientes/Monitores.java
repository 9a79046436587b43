package servidor.clientes;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.utiles.Fecha;
import servidor.utiles.ListaTickets;

/*
 * vector de Monitores, se almacena para poder acceder a todos para enviarles los avisos
 */

public class Monitores implements Iterable<Monitor> {
	/**
	 * Monitors are matched by IP address, so at most one entry per IP survives a reconnect.
	 */
	private final List<Monitor> lista  = new LinkedList<>();
	public ListaTickets emitidos=new ListaTickets();
	int numero=0;
	
	public void add(Monitor mo){
		// Must run before the add so the stale entry with the same IP is removed first and its
		// flag carried over.
		comprobarReapertura(mo);
		lista.add(mo);
	}
	public void enviarTicketsPendientes(Monitor mo) {
		String ticketsPendientes=emitidos.generarDatosParaMostrar();
		// Nothing is sent when there are no pending tickets, avoiding an empty message.
		if(ticketsPendientes.length()>0)mo.enviaMensaje(Monitor.MSG_ENVIO_PENDIENTES, ticketsPendientes);
		
	}
	public void remove(Monitor mo){
		lista.remove(mo);
	}
	
	void comprobarReapertura(Monitor mo){
		/*
		 * Si el Monitor existe en la lista será porque era un monitor muerto
		 */
		for(Monitor moOr: lista){
			// Returning right after the remove is what keeps this for-each loop from failing on
			// the modified list.
			if(moOr.ipAdd.equals(mo.ipAdd)){ /*éste monitor estaba muerto y revive*/
				/*
				 * Copia la marca de necesario antes de borrarlo
				 */
				mo.necesario=moOr.necesario;
				moOr.muerto=true;
				lista.remove(moOr);
				return;
			}
		}

	}
	
	public void listar(){
		if (lista.isEmpty()){
			System.out.println(" ** No hay Monitores conectados");
			return;
		}
		System.out.println(" ** Monitores conectados : ");
		for (Monitor monitor: lista) {
			  System.out.println(monitor.toString());
		 }
	}
	
	void enviarMensaje(int codigo, String txt){
		for(Monitor mo : lista){
			 mo.enviaMensaje(codigo,txt);
		}
	}
	
	public void notificarAlta(String nombre,String ticket,String mesa,String sala,Timestamp hora,String localizacion) {
		// The ticket is recorded before broadcasting so monitors that connect later can receive it
		// as pending.
		emitidos.put(ticket);
		String strHora=Fecha.formatoHoraHM(hora);
		for(Monitor mo : lista){
			 mo.enviaMensaje(Monitor.MSG_ALTA,nombre,ticket,mesa,sala,strHora,localizacion);
		}
		
	}
	
	public void notificarBaja(String mesa) {
		this.enviarMensaje(Monitor.MSG_BAJA,mesa);
		
	}
	
	public void marcarTodosMuertos() {
		// Start of a liveness round: every monitor is assumed dead until its heartbeat reply marks
		// it alive again.
		for(Monitor mo : lista){ mo.muerto=true;};
	}
	public String listarMonitoresMuertos() {
		StringBuilder sb=new StringBuilder();
		for(Monitor mo : lista){
			if(mo.muerto){
				System.out.println("  "+mo.nombre+" en "+mo.ipAdd);
				sb.append(mo.nombre).append(", ");
			}
		}
		// Trims the trailing ", "; e.g. "A, B, " becomes "A, B". An empty result means none are
		// dead.
		if(sb.length()>2) sb.setLength(sb.length()-2);
		return sb.toString();
	}
	public int marcarNecesarios() {
		int cuenta=0;
		for(Monitor mo : lista){
			// Only monitors alive at this moment become required; the flag is never cleared here.
			if(!mo.muerto){ cuenta++;mo.necesario=true;}
		}
		return cuenta;
	}
	/*
	 * Sincronizar porque durante un envio puede llegar un fe de vida en que se ponga vivo
	 */
	public synchronized void marcarMonitorVivo(String ip) {
		for(Monitor mo : lista){
			// Only the first entry with that IP is revived; unknown IPs are only logged.
			if(mo.ipAdd.equals(ip)){ mo.muerto=false;return;}
		}
		ServidorMain.log.log(Level.WARNING, "Recibido mensaje de monitor no listado: {0}", ip);
	}
	public String listaNombres() {
		String s="";
		for(Monitor mo : lista)
			if(!mo.muerto) s=s+mo.nombre+"|";
		return s;
	}
	/*
	 * Envía un mensaje para comprobar los necesarios
	 */
	public void enviarAvisoDeVida() {
		for(Monitor mo : lista){
			// Heartbeats use the urgent send and go only to required monitors.
			if(mo.necesario) mo.enviaMensajeUrgente(Monitor.MSG_FE_DE_VIDA,"");
		}
		
	}
	
	/*
	 * Manda un mensaje a todos los monitores para que se apaguen
	 */
	public void apagarMonitores(String msg){
		Monitor[] cli=new Monitor[lista.size()];
		cli=lista.toArray(cli);
		// Iterates over a copy so monitors leaving during shutdown do not disturb the loop.
		for(Monitor m:cli) m.enviaMensaje(80,msg);
	}
	/*
	 * Se usa para enviar a todos los Monitores el resumen de retrasos
	 */
	public void refrescar(String mensaje){
		// Skips building the send loop when no monitor is connected.
		if(lista.size()>0){
			this.enviarMensaje(Monitor.MSG_ENVIO_RESUMEN_RETRASOS,mensaje);
		}
	}
	
	@Override
	public Iterator<Monitor> iterator() {
		return lista.iterator();
	}
}
