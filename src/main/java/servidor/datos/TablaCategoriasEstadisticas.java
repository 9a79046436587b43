/*
 * Holds the rows of CategoriasEsta in memory as RegistroCategoriaEstadistica objects read through
 * BaseDatos. cargar stores a query text and then reloads, and registros and count expose the
 * loaded list.
 */
package servidor.datos;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import servidor.datos.base.MemRegistro;
import servidor.datos.base.RegistroCategoriaEstadistica;

public class TablaCategoriasEstadisticas  {
	protected String sql;
	protected ArrayList<MemRegistro> filas = new ArrayList<MemRegistro>(50);

	public String select() { return sql; }

	/**
	 * The list is cleared before reading, so an SQL error partway through leaves only the rows
	 * read so far; the count returned is that size.
	 */
	public int recargar() {
		BaseDatos bd = BaseDatos.bd();
		ResultSet rs = bd.abrirTabla("SELECT * FROM CategoriasEsta");
		filas.clear();
		try {
			while(rs.next()) {
				MemRegistro mr = new RegistroCategoriaEstadistica();
				mr.cargar(rs);
				 filas.add(mr); 
				}
			rs.close();
		} catch(SQLException exc) {
			exc.printStackTrace();
		}	
		return filas.size(); 
	}

	/**
	 * The stored text is only returned by select(); recargar runs its own fixed query.
	 */
	public int cargar(String sql) {
		this.sql = sql;
		return recargar();
	}

	/**
	 * Returns the live list, so a later recargar changes what callers hold.
	 */
	public ArrayList<MemRegistro> registros() {
		return filas;
	}
	
	public int count() { return filas.size(); }


}
