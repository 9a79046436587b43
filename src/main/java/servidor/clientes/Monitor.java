/*
 * Represents a monitor client connection. The constructor takes the socket handler from the
 * incoming message and tags the client as type "monitor". Monitores holds these objects and sends
 * them the notice codes declared below.
 */
package servidor.clientes;

import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.comunicaciones.Mensaje;
import servidor.utiles.MensajeException;

public class Monitor extends Cliente {

	/*
	 * Códigos de los distintos tipos de avisos que puede recibir el Monitor
	 */
	public static final int MSG_ALTA=202;
	public static final int MSG_BAJA=203;
	public static final int MSG_FE_DE_VIDA=204;
	public static final int MSG_EN_TRANSITO=205;
	public static final int MSG_ENVIO_RESUMEN_RETRASOS=206;
	public static final int MSG_ENVIO_PENDIENTES=207;
	/*
	 * Valor para los mensajes de diagnóstico
	 */
	public static final int MSG_TEST_SONIDO = 290;

	public String nombre="";
	/**
	 * Monitores.marcarNecesarios sets this on each live monitor, and it is copied onto a monitor
	 * that reconnects from the same IP; only flagged monitors get the keep-alive message.
	 */
	public boolean necesario=false;
	
	public Monitor(Mensaje msj) throws MensajeException{
		super(msj.getHandler());
		this.tipo="monitor";
	}
	
	@Override
	public void cerrarConexion(){
		try{
			gestor.desconectarMonitor(this);
		}catch(Exception exc){
			ServidorMain.log.log(Level.WARNING, "Error al desconectar Monitor \n{0}",exc.getMessage());
		}
	}
	
	@Override
	public String toString(){
		return "IP: "+ipAdd+(muerto?" (rip)":"");
	}
	
}
