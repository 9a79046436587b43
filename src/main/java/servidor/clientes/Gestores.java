package servidor.clientes;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import servidor.ServidorMain;

/*
 * vector de Gestores, se almacena para poder acceder a todos
 */

public class Gestores implements Iterable<Gestor> {
	/**
	 * Registry of connected Gestor clients, kept in insertion order; broadcasts below walk it in
	 * that order.
	 */
	private final List<Gestor> lista  = new LinkedList<>();
	/**
	 * Only ever grows: removing a Gestor does not lower it, so numbers handed out are never reused
	 * while this object lives.
	 */
	int numero = 0;
	
	/**
	 * Each added Gestor gets the next number starting at 1; adding the same object twice lists it
	 * twice with a new number.
	 */
	public void add(Gestor ge){
		lista.add(ge);
		numero++;
		ge.setNumero(numero);
	}
	
	/**
	 * Does not touch the counter, so later lookups by number simply stop finding the removed
	 * Gestor.
	 */
	public void remove(Gestor ge){
		lista.remove(ge);
	}
	
	/*
	 * envia el código y nombre de un candidato a todos los interesados
	 */
	public void enviarNuevoCandidato(String remite,String registro){
		for (Gestor gestor: lista) {
			gestor.enviaMensaje(Gestor.MSG_NUEVO_CANDIDATO,remite,registro);
		 }
	}
	/*
	 * Envía a todos los gestores los huecos de una cola y turno
	 */
	public void enviarHuecos(String cola,String turno,String huecos){
		for (Gestor gestor: lista) {
			gestor.enviaMensaje(Gestor.MSG_HUECOS_POR_COLA,cola,turno,huecos);
		 }
	}
	/*
	 * Envía un mensaje relativo a huecos
	 */
	public void enviarRangoHuecos(String rango) {
		for (Gestor gestor: lista) {
			gestor.enviaMensaje(Gestor.MSG_RANGO_HUECOS,rango);
		 }
	}
	
	public void listar(){
		if (lista.isEmpty()){
			System.out.println(" ** No hay Gestores conectados");
			return;
		}
		System.out.println(" ** Gestores conectados : ");
		for (Gestor gestor: lista) {
			System.out.println(gestor.toString());
		}
	}
	/*
	 * Envía a todos los gestores con modo normal la descripción de la nueva
	 * mesa que ha entrado en servicio
	 */
	public void enviarAltaOperador(String mesa,String nombre) {
		for (Gestor gestor: lista) {
			if (gestor.esGestorNormal())
				gestor.enviarAltaOperador(mesa,nombre);
		 }
	}

	/*
	 * Envia a todos los gestores el estado de una mesa
	 */
	public void enviarCambioEstadoMesa(String mesa, String estado) {
		for (Gestor gestor: lista) {
			gestor.enviarCambioEstadoMesa(mesa,estado);
		}
		
	}
	/*
	 * Envia a todos los gestores el estado de un candidato
	 */
	public void enviarCambioEstadoCandidato(String reg) {
		// A null or empty record is dropped here so no Gestor receives an empty status change.
		if(reg==null || reg.equals("")) return;
		for (Gestor gestor: lista) {
			gestor.enviarCambioEstadoCandidato(reg);
		}
		
	}
	/*
	 Envía a todos los gestores una estimación sobre registros
	 */
	public void enviarEstimacionCandidatos(String regs) {
		// Null or empty estimates are not sent; only Gestores in normal mode receive them.
		if(regs==null || regs.equals("")) return;
		for(Gestor gestor:lista)
			if (gestor.esGestorNormal())
				gestor.enviarCambioEstadoVariosCandidato(regs);
		
	}
	/*
	 * Envía a todos los gestores la presentación de un registro en un puesto
	 */
	public void enviarPresenteAMesa(String puesto, String registro) {
		for (Gestor gestor: lista) {
			gestor.enviarPresenteAMesa(puesto, registro);
		}
	}
	/*
	 * Envía un mensaje a los Gestores informando del cambio del número de mesas
	 */
	public void enviarCambioNumeroMesas(int nuevoNumero) {
		for (Gestor gestor: lista) {
			gestor.enviaMensaje(Gestor.MSG_CAMBIO_NUMERO_MESAS,String.valueOf(nuevoNumero));
		}
	}
	/*
	 * Envia por todos los gestores el nuevo turno en curso
	 */
	public void comunicaCambioTurno(String nuevoTurno) {
		for (Gestor gestor: lista) {
			gestor.enviaMensaje(Gestor.MSG_CAMBIO_TURNO,nuevoTurno);
		}
		
	}
	/*
	 * Para devolver el código de usuario a partir del número 
	 */
	public String buscarCodigoGestor(int numGestor){
		for(Gestor gestor : lista)
			if(gestor.getNumero()==numGestor)
				return gestor.getCodigo();
		// A single space, not null, signals that no Gestor has that number; callers must compare
		// against it.
		return " ";
	}
	public Gestor buscarGestor(int numGestor){
		for(Gestor gestor : lista)
			if(gestor.getNumero()==numGestor)
				return gestor;
		// Null when no Gestor carries that number, including ones already removed.
		return null;
	}
	/*
	 * Envía las tablas a todos los clientes Gestores
	 */
	public void enviarTablas(){
		for(Gestor gestor: lista){
			gestor.enviarTablas();
		}
	}
	/*
	 * Envía a todos los gestores el mensaje para forzar el modo manual
	 */
	public void enviarForzarManual(){
		for(Gestor gestor: lista){
			gestor.enviaMensaje(Gestor.MSG_FORZAR_MANUAL,"");
		}
	}
	/*
	 * Envía a todos los gestores el nombre del monitor que ha dejado de responder
	 */
	public void enviarMonitorDesconectado(String nombreMonitor){
		for(Gestor gestor:lista){
			gestor.enviaMensaje(Gestor.MSG_MONITOR_DESCONECTADO,nombreMonitor);
		}
	}
	/*
	 * envía un mensaje de administrador a todos los gestores
	 * les manda el nombre del cliente y el mensaje
	 */
	public void enviarMensajeDeAdministrador(String origen,String mensaje) {
		// The catch stops at the first failing Gestor, so those after it in the list miss this
		// message.
		try {
			for(Gestor ge: lista){
				if(ge.esGestorNormal())
					ge.enviaMensaje(Gestor.MSG_MENSAJE_DEL_ADMINISTRADOR, origen,mensaje);
			}
		}catch(Exception exc){
			ServidorMain.log.log(Level.WARNING,"ERROR en enviarMensajeDeAdministrador: {0}",exc.getMessage());
		}
	}
	/*
	 * envía mensaje de apertura/cierre de cola
	 */
	public void enviarCambioEstadoCola(String cola,String cerrada,String texto) {
		for(Gestor ge:lista){
			ge.enviarCambioEstadoCola(cola,cerrada,texto);
		}
	}
	/*
	 * envía a los gestores normales un mensaje
	 * desde un operador de una mesa
	 */
	public void enviarMensajeDeMesa(String mesa,String operador,String texto) {
		for(Gestor ge:lista)
			if(ge.esGestorNormal())
				ge.enviaMensaje(Gestor.MSG_MENSAJE_DE_MESA, mesa, operador, texto);
	}
	/*
	 * Inicia la recolección de datos para tener una lista de huecos
	 */
	public void listarHuecos(){
		// Goes out to every Gestor, whatever its mode, with empty arguments.
		this.enviarMensaje(Gestor.MSG_LISTAR_HUECOS, "");
	}
	/*
	 * Manda un mensaje a todos los gestores para que se apaguen
	 */
	public void apagarGestores(String msg){
		// Iterates over an array copy, so a Gestor removed from the list while sending does not
		// break the loop.
		Gestor[] cli=new Gestor[lista.size()];
		cli=lista.toArray(cli);
		for(Gestor g:cli) g.enviaMensaje(80,msg);
	}
	/*
	 * Envía petición de la hora real  a todos los gestores
	 */
	public void pedirHoraGestores(){
		// Same copy-then-iterate pattern as shutdown, taken before sending.
		Gestor[] cli=new Gestor[lista.size()];
		cli=lista.toArray(cli);
		for(Gestor g:cli) g.enviaMensaje(Gestor.MSG_PEDIR_HORA);
	}
	public void enviarMensaje(int codigo,String txt1,String txt2,String txt3){
		// Fields are joined with '|', the same separator Mensaje splits incoming arguments on;
		// e.g. "A","B","C" becomes "A|B|C".
		this.enviarMensaje(codigo, txt1+"|"+txt2+"|"+txt3);
	}
	public void enviarMensaje(int codigo,String txt1,String txt2){
		this.enviarMensaje(codigo,  txt1+"|"+txt2);
	}
	public void enviarMensaje(int codigo, String txt){
		for(Gestor gestor : lista){
			 gestor.enviaMensaje(codigo,txt);
		}
	}
	
	@Override
	public Iterator<Gestor> iterator() {
		// Exposes the live list iterator; removing through it bypasses the numbering kept by add.
		return lista.iterator();
	}
}
