package servidor.datos.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import servidor.comunicaciones.GestorColas;
import servidor.datos.BaseDatos;

/**
 * Ésta clase es una Tabla que funciona en memoria para acelerar las consultas de datos<br>
 * El mecanismo de actualización en base de datos se basa en las clases {@link SentenciaSQL}
 * que preparan cada tabla y reutilizan en sus grabaciones.<br>
 * Los datos se leen en objetos {@link MemRegistro} que deben estar definidos en cada una de las tablas<br>
 * Esta tabla implementa un array de objetos {@link MemRegistro} y para acceder a los datos hay que hacerlo sobre esas instancias<br>
 * Cada tabla debe definir métodos de búsqueda propios (si los necesita) o usar un {@link MemCursor} que tiene definidas
 * unas operaciones básicas de búsqueda
 * @see {@link MemTablaCandidatos}
 */
public abstract class MemTabla implements ITablaReactivable{
	protected String sql;
	protected ArrayList<MemRegistro> filas=new ArrayList<MemRegistro>(100);
	protected SentenciaSQL updateStmt,insertStmt,deleteStmt;
	protected int semillaAutoIncremento; //ultimo numero de un autonumérico en la tabla antes de empezar a trabajar

	/**
	 * @return String lo asignado en cargar();
	 */
	public String select(){ return sql;}
	public abstract MemRegistro nuevoRegistro();
	
	/**
	 * Replaces the whole in-memory content with the rows of the stored select and then recomputes
	 * the identity seed.
	 */
	public int recargar(){
		BaseDatos bd=BaseDatos.bd();
		ResultSet rs=bd.abrirTabla(this);
		filas.clear();
		try(rs){
			while(rs.next()){
				MemRegistro mr=nuevoRegistro();
				mr.cargar(rs);
				filas.add(mr);
			}
		}catch (SQLException exc){
			exc.printStackTrace();
		}
		// Runs even if reading failed, so the seed still reflects the current identity value of
		// the table.
		calcularSemillaAutoincremento();
		return filas.size();
	}
	
	public int cargar(String sql){
		this.sql=sql;
		return recargar();
	}
	
	/**
	 * Devuelve la lista de registros en una lista iterable
	 * @return {@link ArrayList} de {@link MemRegistro}
	 */
	public ArrayList<MemRegistro> registros(){
		return filas;
	}
	public MemCursor getCursor(){
		Cursor cur = new Cursor();
		cur.principio();
		return cur;
	}
	public abstract void borrarTabla();
	public int count(){ return filas.size();}
	/**
	 * La mayoría de las sentencias que generan las tablas en memoria son un select sobre una única tabla, por lo que
	 * resulta muy sencillo averiguar el nombre de la tabla buscando la palabra from
	 * @param sql
	 * @return
	 */
	String nombreTabla(String sql){
		String nombre="";
		// Matches only the first "from" followed by a word, so for a join it returns the first
		// table.
		final Pattern regex = Pattern.compile("from\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
	    final Matcher match = regex.matcher(sql);
	    if (match.find()){
	       nombre=match.group(1);
	    }
	   return nombre;
	}
	/**
	 * El último número autonumérico al crear la tabla se calcula aquí al empezar a usar datos de una tabla
	 * Mediante DBCC checkident se averigua el real (que en principio ha de coincidir con el último del último registro recuperado
	 * con algún select)
	 * Con el parámetro NORESEED solo se obtiene el mensaje con el valor actual, sin modificar nada. 
	 */
	void calcularSemillaAutoincremento(){
		// Stays 0 if the command fails or its message does not match.
		semillaAutoIncremento=0;
		String nombre=nombreTabla(sql);
		try(Statement stmt = BaseDatos.bd().getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
			String sentencia = "EXEC ('DBCC CHECKIDENT(\""+nombre+"\",NORESEED)')";
			stmt.execute(sentencia);
			SQLWarning w = stmt.getWarnings();
			String s="";
			// Skips the first warning and reads the second one, which is expected to carry the
			// current identity value in quotes; with no warnings the seed stays 0.
			if (w!=null && (w=w.getNextWarning())!=null){
				s=w.getMessage();
				// Example: a message containing "'1523'" yields 1523 as the seed.
				final Pattern regex = Pattern.compile("\\D*'(\\d+)'.*");
			    final Matcher match = regex.matcher(s);
			    if(match.matches()) 
			    	semillaAutoIncremento=Integer.parseInt(match.group(1));
			}
		}catch (Exception e){
			System.err.println("Error al calcular la semilla de "+nombre+": "+e.getMessage());
		}
	}
	/**
	 * When recovery is active, generated keys are not requested and the id is inferred from the
	 * in-memory rows.
	 */
	int autoNumericoObtenido(){
		int r=0;
		if(BaseDatos.bd().recuperacionActivada) 
			return calcularUltimoNumero();
		try{
				ResultSet rs=insertStmt.getGeneratedKeys();
				rs.next();
				r=rs.getInt(1);
				rs.close();
		}catch(SQLException exc){
			r=calcularUltimoNumero();
		}
		return r;
	}
	abstract int calcularUltimoNumero();
	public abstract void insert(MemRegistro reg) throws SQLException;
	public abstract void update(MemRegistro reg) throws SQLException;
	public abstract void delete(MemRegistro reg);
	
	/**
	 * Condiciones:<br>
	 * 1- Dentro del bloque catch para poder lanzar SQLException<br>
	 * 2- que sea un error definitivo que justifique cerrar el servidor, al dedicir esto se propaga la SQLException
	 * para que en el bloque catch se cierre el servidor y si no que se imprima la traza del error
	 * @param ex la excepción que ha ocurrido
	 * @throws SQLException si el error es crítico para lanzar la excepción padre (no se captura)
	 */
	void errorAccesoBDSevero(SQLException ex) throws SQLException{
		String msg=ex.getMessage();
		// Only these two message prefixes are treated as a lost connection; any other error is
		// just printed and not rethrown.
		if (msg.startsWith("Invalid state, the Connection object is closed") 
				|| msg.startsWith("I/O Error: Connection reset by peer: socket write error")){
			GestorColas.getGestor().paradaCautelar("El servidor se cierra por problemas con el acceso a la Base de Datos");
			throw ex;			
		}else
			ex.printStackTrace();
	}
	public class Cursor implements MemCursor{
		int actual;

		@Override
		public void principio(){
			actual=-1;
		}

		@Override
		public boolean haySiguiente(){
			// Also checks against the live list, so rows added while iterating are visited.
			return actual < filas.size()-1 ;
		}

		@Override
		public MemRegistro siguiente(){
			actual++;
			// Calling siguiente with no record left throws an out-of-range exception instead of
			// returning null.
			return filas.get(actual);
		}

		@Override
		public int count(){ return filas.size();}

	}
	
}
