package servidor.datos.base;

import java.sql.ResultSet;

/**
 * Es un registro para un objeto  {@link MemTabla}<br>
 * Es necesario definir el método cargar que encapsula los campos devueltos en la query select del objeto {@link MemTabla}
 * @see {@link RegistroCandidatos}
 */
public interface MemRegistro {
	public String registro();
	public StringBuilder registroSBuff();
	/**
	 * Reads the current row of rs, in the column order of the select used by the owning table.
	 */
	public void cargar(ResultSet rs);
}
