package servidor.datos;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;

import servidor.ServidorMain;

/**
 * El objeto de esta clase es almacenar en memoria la tabla de puestos de trabajo para mayor rapidez de acceso
 * No contiene datos sensibles o muy variables (solo se guarda la localización de la mesa, sus capacidades y si es exclusiva )
 */
public class TablaPuestos {
	
	/**
	 * Keys are stored after trimCeros, so lookups through hayDatos, getLocalizacion, esExclusivo
	 * and capacidades match only when the caller passes the same trimmed form.
	 */
	HashMap<String,Mesa> lista; //mesas indexadas por el nombre del puesto
	
	private String listaSalasCalculada=null;

	public TablaPuestos() {
		lista = new HashMap<String,Mesa>();	
	}

	/**
	 * Clears the map before reading, so a query failure leaves the table empty rather than stale;
	 * the exception is only logged.
	 */
	public void cargarTabla() {
		try {
			lista.clear();
			Connection conexion= BaseDatos.bd().conexion;
			Statement stmt = conexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stmt.executeQuery("SELECT puestos.puesto, puestos.capacidades, puestos.exclusivo, SalasAtencion.TextoSalaAtencion AS localizacion FROM puestos LEFT OUTER JOIN SalasAtencion ON puestos.IdSalaAtencion = SalasAtencion.IdSalaAtencion");
			while (rs.next()) {
				Mesa m=new Mesa();
				String key=rs.getString(1);
				// Rows with a null puesto are skipped because they cannot be used as a key.
				if(key!=null){
					// Example: " 007 " becomes "7", so two stations differing only in leading
					// zeros collapse into one entry and the last row read wins.
					key=trimCeros(key);
					m.capacidades=rs.getString(2);
					if (m.capacidades==null) m.capacidades="";
					m.exclusivo=rs.getBoolean(3);
					m.localizacion=rs.getString(4);
					// A missing room from the outer join becomes a single space, not null, so
					// getLocalizacion returns null only for unknown stations.
					if (m.localizacion==null) m.localizacion=" ";
					lista.put(key,m);
				}
			}
			
			rs.close();
			stmt.close();
		}catch (Exception exc){
			ServidorMain.log.log(Level.WARNING,"TablaPuestos.CargarTabla:{0}",exc.getMessage());
		}
	}
	
	/**
	 * The duplicate check uses the untrimmed name, unlike the keys loaded by cargarTabla.
	 */
	public void nuevoPuesto(String puesto) {
		if(lista.containsKey(puesto)) return;
		try{
			// se doblan las comillas simples para que el literal SQL no pueda romperse
			String puestoSql = puesto == null ? null : puesto.replace("'", "''");
			BaseDatos.bd().SQL("INSERT INTO puestos (puesto, exclusivo, IdSalaAtencion ) values('"+puestoSql+"',0,-1)");
			Mesa m=new Mesa();
			// The new Mesa has no capacidades, as one read with none, and a null localizacion
			// until cargarTabla runs again.
			m.capacidades="";
			lista.put(puesto,m);
		}catch(Exception exc){
			ServidorMain.log.log(Level.WARNING,"nuevoPuesto: {0}",exc.getMessage());
		}

	}
	
	/**
	 * The result is computed once and cached for the life of the object; later changes to
	 * SalasAtencion are not seen. A query error is logged and gives an empty text, which is not
	 * cached, so the next call reads again.
	 */
	public String listaSalasAtencion(){
		// se formatea: Id>Nombre sala | Id>Nombre sala
		if (this.listaSalasCalculada==null){
			StringBuilder sb = new StringBuilder("");

			try(Statement stmt = BaseDatos.bd().conexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY)){
				ResultSet rs = stmt.executeQuery("SELECT * FROM SalasAtencion");
				while (rs.next()){
					// Assumes the first column of SalasAtencion is the integer id and the second
					// the room name.
					sb.append(rs.getInt(1)).append('>').append(rs.getString(2)).append('|');
				}
				// Drops the trailing separator; an empty table yields an empty string.
				if (sb.length()>0)
					sb.setLength(sb.length()-1);
			}catch (Exception exc){
				ServidorMain.log.log(Level.WARNING,"TablaPuestos.listaSalasAtencion:{0}",exc.getMessage());
				return "";
			}
			this.listaSalasCalculada=sb.toString();
		}
		return listaSalasCalculada;
	}
	
	/**
	 * Not cached: each call queries the database again. Errors are logged and return whatever
	 * was built before them.
	 */
	public String listaPuestos(){
		// se formatea: puesto>id sala atencion | puesto>id sala atencion
		StringBuilder sb = new StringBuilder("");

		try(Statement stmt = BaseDatos.bd().conexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY)){
			ResultSet rs = stmt.executeQuery("SELECT puesto, idSalaAtencion FROM puestos");
			while (rs.next()){
				sb.append(rs.getString(1)).append('>').append(rs.getInt(2)).append('|');
			}
			if (sb.length()>0)
				sb.setLength(sb.length()-1);
		}catch (Exception exc){
			ServidorMain.log.log(Level.WARNING,"TablaPuestos.listaPuestos:{0}",exc.getMessage());
		}

		return sb.toString();
	}

    /**
     * Example: "  0040" gives "40"; "000" gives the empty string.
     */
    String trimCeros(String s){
        return s.trim().replaceFirst("^0*", "");
    }

	public boolean hayDatos(String mesa){
		return lista.containsKey(mesa);
	}
	
	public String getLocalizacion(String mesa){
		Mesa m = lista.get(mesa);
		if (m==null) return null;
		return m.localizacion;
	}
	
	public boolean esExclusivo(String mesa){
		Mesa m= lista.get(mesa);
		if (m==null) return false;
		return m.exclusivo;
	}
	
	public String capacidades(String mesa){
		Mesa m=lista.get(mesa);
		if (m==null) return "";
		// Only stations loaded from the database are guaranteed a non-null capacidades.
		return m.capacidades.trim();
	}
	
	class Mesa{
		String capacidades;
		boolean exclusivo;
		String localizacion;
	}
	class Capacidad{
		String capacidades;
	}
}
