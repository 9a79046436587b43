package servidor.comunicaciones;

import org.quickserver.net.server.ClientData;
import org.quickserver.net.server.ClientHandler;

import servidor.clientes.Cliente;

/**
 * servidor/comunicaciones/DatosCliente.java
 * -----------------------------------------
 * Implementa la interfaz de QuickServer para guardar datos.
 * En este caso almacena el cliente y su manejador
 */
 
public class DatosCliente implements ClientData {
	/**
	 * Per-connection data attached by QuickServer; cliente stays null until the connection is
	 * identified as a client.
	 */
	protected Cliente cliente;
	protected ClientHandler handler;
	/**
	 * Starts at 0 for each connection.
	 */
	public int pendientes=0;
	
	public void setCliente(Cliente cli){cliente=cli;}
	public Cliente getCliente(){return cliente;}
	public void setClientHandler(ClientHandler cli){handler=cli;}
}
