/*
 * Adapts QuickServer connection events to the queue-based server. On connect, the handler is
 * stored in the DatosCliente so later code can reach it. Each text line becomes a Mensaje that is
 * either run at once or queued, and binary data goes to the attached client.
 */
package servidor.comunicaciones;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;

import org.quickserver.net.server.ClientBinaryHandler;
import org.quickserver.net.server.ClientCommandHandler;
import org.quickserver.net.server.ClientEventHandler;
import org.quickserver.net.server.ClientHandler;

/**
 * servidor/comunicaciones/ManejadorCliente.java
 * ---------------------------------------------
 * Esta clase implementa las interfaces de QuickServer para el tratamiento
 * de las conexiones con clientes.
 */
 
public class ManejadorCliente implements ClientCommandHandler,ClientEventHandler,ClientBinaryHandler {

	public void closingConnection(ClientHandler handler) throws IOException{
		System.out.println("Cerrando el manejador del socket "+handler.getHostAddress());
	}

	public void lostConnection(ClientHandler handler) throws IOException{
		DatosCliente dc=(DatosCliente)handler.getClientData();
		if(dc.getCliente()!=null){
			// The flag is set here, before queuing, so other code sees the disconnect at once. The
			// internal message then lets the queue do the actual cleanup in order, after messages
			// already waiting.
			dc.getCliente().desconectado=true; /*avisa*/
			MensajeInterno mensaje=new MensajeInterno("503",null);
			mensaje.clienteTratado=dc.getCliente();
			GestorColas.getGestor().encola(mensaje);
		}
	}
		
	public void gotConnected(ClientHandler handler) throws SocketTimeoutException, IOException{
		DatosCliente dc=(DatosCliente)handler.getClientData();
		dc.setClientHandler(handler);
		// Sets the socket send buffer to 32768 bytes.
		handler.getSocket().setSendBufferSize(32*1024);
	}

	public void handleCommand(ClientHandler clientHandler, String str) throws SocketTimeoutException, IOException{
		Mensaje mensaje=Mensaje.nuevoMensaje(str,clientHandler);
		if (mensaje != null){
			if(mensaje.esValido()){
				mensaje.marcaTiempo=new Date();
				// Urgent messages run on this connection's thread and skip the queue, so they can
				// overtake earlier queued ones.
				if(mensaje.urgente) mensaje.procesar();
				else GestorColas.getGestor().encola(mensaje);
			}  /*los mensajes no válidos se descartan*/
		}else{
			/*mensaje inválido*/
			String s;
			// Only the first ten characters are logged, for example "4001234567890" prints
			// "4001234567".
			if(str.length()>10) s = str.substring(0,10); else s = str;
			System.err.println("Mensaje inv\u00e1lido: "+s);
		}
	}

	public void handleBinary(ClientHandler handler, byte[] command)throws SocketTimeoutException, IOException{
		DatosCliente dc=(DatosCliente)handler.getClientData();
		if(dc.getCliente()!=null){
			dc.getCliente().datosBinarios(command);
		}
	}
}
