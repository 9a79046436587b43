/*
 * Declares two table openers returning JDBC ResultSets and two int-returning statement runners;
 * only SQL throws SQLException.
 */
package DranoVia;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IBaseDatos {
    public ResultSet abrirTabla(String nombreTabla);
    public ResultSet abrirTablaActualizable(String nombreTabla);
    public int SQL(String sentencia) throws SQLException;
    public int executeQuery(String sentencia);
}
