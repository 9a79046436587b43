/*
 * Saves each message received from a gestor as a row of mensajesGestores, with the time, message
 * code, text and the sender's code, and deletes rows older than sixty days. The constructor
 * prepares both statements, then registers the table with BaseDatos so preparaStmt can be run
 * again. insertar does nothing while stmtInsert is null or recovery is active.
 */
package servidor.datos;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

import servidor.clientes.Gestor;
import servidor.comunicaciones.DatosCliente;
import servidor.comunicaciones.MensajeGestor;
import servidor.datos.base.ITablaReactivable;
import servidor.utiles.Fecha;

/**
 * Registro de los mensajes recibidos de los gestores
 */
public class TablaMensajesGestores implements ITablaReactivable {

	PreparedStatement stmtInsert;
	PreparedStatement stmtDelete;

	public TablaMensajesGestores() {
		preparaStmt();
		BaseDatos.bd().registrarTabla(this);
	}

	/**
	 * Se vuelven a preparar para la reconexión
	 */
	@Override
	public final void preparaStmt() {
		try {
			stmtInsert = BaseDatos.bd().conexion.prepareStatement("INSERT INTO mensajesGestores (hora,codigo,mensaje,gestor) values(?,?,?,?)");
			stmtDelete = BaseDatos.bd().conexion.prepareStatement("DELETE FROM mensajesGestores WHERE hora < ?");
		}
		catch(Exception exc) {
			// Only the insert is set to null here, and insertar skips on null, so a failed
			// preparation stops saving until preparaStmt runs again.
			stmtInsert = null;
		}
	}

	/**
	 * Guarda el mensaje del gestor que lo envió
	 */
	public void insertar(MensajeGestor msj) {
		if(stmtInsert == null || BaseDatos.bd().recuperacionActivada) return;
		try {
			Gestor gestor = (Gestor) ((DatosCliente) msj.getHandler().getClientData()).getCliente();
			String codigo = (gestor == null || gestor.getCodigo() == null) ? " " : gestor.getCodigo();
			String texto = msj.mensaje();
			stmtInsert.setTimestamp(1, Fecha.ahora());
			stmtInsert.setInt(2, msj.getCodigo());
			// The text is cut to 300 characters and the code to 15, so a 320-character message
			// keeps its first 300.
			stmtInsert.setString(3, texto.length() > 300 ? texto.substring(0, 300) : texto);
			stmtInsert.setString(4, codigo.length() > 15 ? codigo.substring(0, 15) : codigo);
			stmtInsert.executeUpdate();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Limpieza de la tabla: borra los mensajes de hace más de dos meses
	 */
	public void limpiar() {
		try {
			// 30 days is 2,592,000,000 ms, which is above the int maximum, so the long literal
			// 1000L is needed; twice that sets the cutoff at 60 days.
			long unMes = 1000L*60*60*24*30;
			stmtDelete.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 2*unMes));
			stmtDelete.executeUpdate();
		} catch (Exception e){}
	}
}
