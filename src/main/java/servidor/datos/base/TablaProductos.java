package servidor.datos.base;

import java.sql.Timestamp;

import servidor.comunicaciones.MensajeOperador;
import servidor.datos.BaseDatos;
import servidor.utiles.Fecha;

/**
 * Tabla de productos
 */
public class TablaProductos implements ITablaReactivable {

	SentenciaSQL stmtInsert;
	SentenciaSQL stmtDelete;


	/**
	 * Registering the table lets preparaStmt be called again on reconnection.
	 */
	public TablaProductos() {
		preparaStmt();
		BaseDatos.bd().registrarTabla(this);
	}

	/**
	 * Se vuelven a preparar para la reconexión
	 */
	public final void preparaStmt() {
		try {
			stmtInsert = new SentenciaSQL("INSERT INTO productos (fecha,operador,mesa,nif,nombreProcedimiento,datos) values(?,?,?,?,?,?)");
			stmtDelete = new SentenciaSQL("DELETE FROM productos WHERE fecha < ?");
		}
		catch(Exception exc) {
			stmtInsert = null;
		}
	}

	/**
	 * Inserta un producto en la tabla
	 * @param msj
	 */
	public void insertar(MensajeOperador msj) {
		if(stmtInsert == null) return;

		// cont starts at 1, so the first ++cont gives 2. Parameters 2 to 6 are operador, mesa, and
		// params[2] to params[4].
		int cont = 1;
        stmtInsert.setTimestamp(1, Fecha.ahora());
        stmtInsert.setString(++cont, msj.getOperador());
        stmtInsert.setString(++cont, msj.getMesa());
        stmtInsert.setString(++cont, msj.params[2]);
        stmtInsert.setString(++cont, msj.params[3]);
        stmtInsert.setString(++cont, msj.params[4]);
        stmtInsert.executeUpdate();
	}


	/** 
	 * Limpieza de la tabla - ahorrar espacio
	 * Borra los registros con fecha de dos meses anterior
	 */
	public void limpiar() {
		try {
			long ahora = System.currentTimeMillis();
			// A month is taken as 30 days, so two months is 5,184,000,000 ms. The 1000L keeps this
			// in long, because one month alone (2,592,000,000) exceeds int.
			long unMes = 1000L*60*60*24*30;
			ahora -= (2*unMes);

			stmtDelete.setTimestamp(1, new Timestamp(ahora));
			stmtDelete.executeUpdate();
		} catch (Exception e){}
	}
}
