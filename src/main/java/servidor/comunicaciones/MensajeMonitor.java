/*
 * Dispatches a monitor client's message by its inherited codigo: a connection registers a new
 * Monitor with the shared GestorColas and binds it to the connection's DatosCliente. Ticket
 * reactivation and keep-alive go to the same manager, and any failure is logged, not thrown.
 */
package servidor.comunicaciones;

import java.util.logging.Level;

import org.quickserver.net.server.ClientHandler;

import servidor.ServidorMain;
import servidor.clientes.Monitor;

public class MensajeMonitor extends Mensaje
{
	public static final int CONEXION=201;
	public static final int REACTIVAR_TICKETS=202;
	public static final int ESTOY_VIVO=210;

	public MensajeMonitor(String txo,ClientHandler h)
	{
		super(txo,h);
		// codigo is read after super(txo,h) has run, and only the keep-alive code sets urgente.
		urgente=codigo==ESTOY_VIVO;
	}

	@Override
	public void procesar()
	{
		try
		{
			switch(codigo)
			{
				case CONEXION:
					nuevoMonitor();
					break;
				case REACTIVAR_TICKETS:
					GestorColas.getGestor().reactivarTicketsPorMonitor(this);
					break;
				case ESTOY_VIVO:
					// This relies on an earlier CONEXION having set cliente; if it is null, the
					// exception is caught and logged below.
					GestorColas.getGestor().monitorVivo(((DatosCliente)handler.getClientData()).cliente.ipAdd);
					break;
			}
		}
		catch(Exception exc)
		{
			ServidorMain.log.log(Level.WARNING,"Error procesando mensaje de Monitor:\n{0}\n{1}",
				new Object[] { toString(), exc.getMessage() } );
		}
	}

	void nuevoMonitor()
	{
		try
		{
			Monitor mo=new Monitor(this);
			// The monitor is registered before nombre is read from params[0], so with empty params
			// it stays registered while the connection gets no cliente.
			GestorColas.getGestor().nuevoMonitor(mo);
			mo.nombre=params[0];
			DatosCliente dc=(DatosCliente)handler.getClientData();
			dc.cliente=mo;
			System.out.println("Nuevo Monitor: "+mo);
		}
		catch(Exception exc)
		{
			ServidorMain.log.info(exc.getMessage());
		}
	}

}
