package servidor.datos.base;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;

import servidor.datos.BaseDatos;

/**
 * Clase propia para gestión de PreparedStatement <br>
 * Que permite representar los parámetros de forma literal
 */
public class SentenciaSQL {
	public static enum Tipo {UPDATE, INSERT, DELETE};
	private PreparedStatement stmt;	// la sentencia para la base de datos
	/**
	 * parametros keeps a literal copy of up to 35 parameters for the statement file. It is indexed
	 * from 0, while JDBC indexes from 1.
	 */
	private static final int numSlots=35;
	Object parametros[] = new Object[numSlots];
	private Tipo tipo;
	private MessageFormat stmtToString=null;
	private String sql;

	/** Constructor de una sentencia propia */
	public SentenciaSQL(String sqlTxt) {

		try {
            sql = sqlTxt;

			tipo = getTipoSql(sql);

			// Only INSERT asks for generated keys, so getGeneratedKeys is useful only after an
			// INSERT. If this fails, stmt stays null.
			stmt = BaseDatos.bd().getConnection().prepareStatement(
                    sql,
                    (tipo == Tipo.INSERT? PreparedStatement.RETURN_GENERATED_KEYS :
						PreparedStatement.NO_GENERATED_KEYS)
					);
        }
        catch(Exception exc) {
			exc.printStackTrace();
			// sin sentencia preparada, las grabaciones van al archivo de sentencias hasta la reconexión
			if (exc instanceof SQLException) BaseDatos.bd().activarRecuperacion(exc);
        }
	}

	/**
	 * Devuelve el tipo de sentencia (update,insert,delete)
	 */
    final Tipo getTipoSql(String txt) {
        // The type comes from the text before the first space, so the SQL must contain a space.
        // Anything that is not UPDATE or INSERT counts as DELETE.
        int p = txt.indexOf(' ');
        String pal = txt.substring(0,p).toUpperCase();
        if(pal.equals("UPDATE")) return Tipo.UPDATE;
        if(pal.equals("INSERT")) return Tipo.INSERT;
        else return Tipo.DELETE;
    }

	/** Genera una plantilla con el sql - Devuelve algo similar a:
	[UPDATE productos SET fechaFin=''{0,date,yyyyMMdd HH:mm:ss}'',tiempo=''{1}'' WHERE id=''{2}'']<br>
	El parámetro numérico se indica con '{' + número parámetro + ',number,#}'<br>
	Mediante '{' + número parámetro '}' es una cadena genérica, se sustituye tal cual (sería como una literal sustituida)<br>
	El tipo de cada parámetro es el del valor asignado, así que no hace falta la sentencia preparada
	*/
	String generaSqlString() {
		String sqlStr = sql;
		try {
			// Counts '?' by the length difference. For example, "a=? AND b=?" gives 2.
			int num = sql.length() - sql.replace("?", "").length();
			for(int i=1;i<=num;i++) {
				String rep = "";
				int n = i-1;
				// The format follows the stored value's class. Booleans are stored as "1"/"0", so
				// they come out as quoted strings.
				switch(parametros[n] instanceof Timestamp ? java.sql.Types.TIMESTAMP
						: parametros[n] instanceof Integer ? java.sql.Types.INTEGER : java.sql.Types.VARCHAR) {
					case java.sql.Types.TIMESTAMP:
						// In MessageFormat, two single quotes produce one literal quote around the
						// value.
						rep = "''"+"{"+n+",date,yyyyMMdd HH:mm:ss}"+"''";
						break;
					case java.sql.Types.INTEGER:
						rep = "{"+n+",number,#}";
						break;
					default:
						rep = "''"+"{"+n+"}"+"''";
						break;
				}

				// replaceFirst takes a regex, so '?' has to be escaped.
				sqlStr = sqlStr.replaceFirst("\\?", rep);
			}

			return sqlStr;
		} catch(Exception exc) { return ""; }
	}

	/** Ejecuta la sentencia o, con la recuperación activada, la graba en el archivo de sentencias */
	public int executeUpdate() {
		// While recovery is on, the statement is only written to the file and 1 is reported. On a
		// SQL failure, recovery is switched on, the statement is written, and 0 is returned.
		if(BaseDatos.bd().recuperacionActivada) {
			grabarDatos();
			return 1;
		}
		else try {
			return stmt.executeUpdate();
		}
		catch(SQLException exc) {
			BaseDatos.bd().activarRecuperacion(exc);
			grabarDatos();
			return 0;
		}
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return stmt.getGeneratedKeys();
	}

    void setInt(int parameterIndex, int x) {
		try {
			// The copy is stored before the JDBC call, so it is kept even when stmt is null and
			// the call throws.
			parametros[parameterIndex-1 ] = x;
			stmt.setInt(parameterIndex, x);
		}
		catch( Exception exc) { exc.printStackTrace(); }
	}

	void setString(int parameterIndex, String x) {
		try {
			// las comillas se doblan para que el literal de la sentencia grabada no se rompa; el valor
			// se guarda antes, para grabarlo aunque no haya sentencia preparada
			parametros[parameterIndex-1 ] = (x == null ? " " : x.replace("'", "''"));
			stmt.setString(parameterIndex, x);
		} catch( Exception exc) { exc.printStackTrace(); }
	}

    void setTimestamp(int parameterIndex, Timestamp x) {
		try {
			// A null timestamp is written to the file as epoch 0, while JDBC still receives null.
			parametros[parameterIndex-1 ] = (x == null ? new Timestamp(0L) : x);
			stmt.setTimestamp(parameterIndex, x);
		} catch( Exception exc) { exc.printStackTrace(); }
	}

    void setBoolean(int parameterIndex, boolean x) {
		try {
			parametros[parameterIndex-1 ] = (x ? "1" : "0");
			stmt.setBoolean(parameterIndex, x);
		} catch( Exception exc) { exc.printStackTrace(); }
	}

	// vuelca datos en el archivo de sentencias sql
	void grabarDatos() {
		try {
			PrintStream s = new PrintStream( new FileOutputStream(BaseDatos.pathLogBd,true));
			s.println(toSqlString());
			s.close();
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}


	public String toSqlString() {
		// The template is built once, on the first call, and reused. Parameter values are applied
		// on each format.
		if(stmtToString == null) stmtToString = new MessageFormat(generaSqlString());
		StringBuffer sb = new StringBuffer(500);
		return stmtToString.format(parametros,sb,null).toString();
	}
}
