/*
 * Keeps the accionesHoy rows in memory and writes each change back to the database through
 * prepared statements. cargar loads the rows and then prepares the statements, so insert, update
 * and delete need cargar to have run first. Update and delete target the given record by its Id,
 * and insert adds the record to memory after assigning its new Id.
 */
package servidor.datos.base;

public class MemTablaAcciones extends MemTabla {
		
	@Override
	public int cargar(String sql) {
		int n=super.cargar(sql);
		// Statements are prepared after loading; recargar alone does not prepare them.
		preparaStmt();
		return n;
	}
	
	@Override
	public int recargar() {
		return super.recargar();
	}
	
	@Override
	public void borrarTabla() {
		filas.clear();
	}

	@Override
	public void preparaStmt(){
		updateStmt= new SentenciaSQL("UPDATE accionesHoy SET Puesto=?, Codigo=?, Turno=?, TiempoLibre=?, TiempoOcupado=?, TiempoDescanso=?, HoraUltimoMovimiento=?, FechaConexion=?, Centro=?, Citas=?, CitaMultiple=?, Estado=?, Cola=? WHERE Id=?");
		// Parameter order here must match the setX indices in insert; Id is left out because the
		// database generates it.
		insertStmt=new SentenciaSQL("INSERT INTO accionesHoy (Puesto,Codigo,Turno,TiempoLibre,TiempoOcupado,TiempoDescanso,HoraUltimoMovimiento,FechaConexion,Centro,Citas,CitaMultiple,Estado,Cola) values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
		deleteStmt=new SentenciaSQL("DELETE FROM accionesHoy WHERE Id=?");
	}
	
	@Override
	public void update(MemRegistro reg){
		RegistroAcciones r = (RegistroAcciones)reg;
		updateStmt.setString(1, r.getPuesto());
		updateStmt.setString(2, r.getCodigo());
		updateStmt.setString(3, r.getTurno());
		updateStmt.setInt(4, r.getTiempoLibre());
		updateStmt.setInt(5, r.getTiempoOcupado());
		updateStmt.setInt(6,r.getTiempoDescanso());
		updateStmt.setTimestamp(7, r.getHoraUltimoMovimiento());
		updateStmt.setTimestamp(8,r.getFechaConexion());
		updateStmt.setString(9,r.getCentro());
		updateStmt.setInt(10, r.getCitas());
		updateStmt.setInt(11, r.getCitaMultiple());
		updateStmt.setString(12, r.getEstado());
		updateStmt.setString(13, r.getCola());
		updateStmt.setInt(14, r.getId());
		updateStmt.executeUpdate();
	}
	
	@Override
	public void insert(MemRegistro reg) {
		RegistroAcciones r = (RegistroAcciones)reg;
		insertStmt.setString(1, r.getPuesto());
		insertStmt.setString(2, r.getCodigo());
		insertStmt.setString(3, r.getTurno());
		insertStmt.setInt(4, r.getTiempoLibre());
		insertStmt.setInt(5, r.getTiempoOcupado());
		insertStmt.setInt(6,r.getTiempoDescanso());
		insertStmt.setTimestamp(7,r.getHoraUltimoMovimiento());
		insertStmt.setTimestamp(8,r.getFechaConexion());
		insertStmt.setString(9,r.getCentro());
		insertStmt.setInt(10,r.getCitas());
		insertStmt.setInt(11, r.getCitaMultiple());
		insertStmt.setString(12, r.getEstado());
		insertStmt.setString(13, r.getCola());
		insertStmt.executeUpdate();
		// The Id comes from the generated keys, or from calcularUltimoNumero when recovery is
		// active or the keys can't be read; the record joins filas only after the insert has run.
		r.setId(autoNumericoObtenido());
		filas.add(reg);
	}

	@Override
	public void delete(MemRegistro reg){
		RegistroAcciones r = (RegistroAcciones)reg;
		filas.remove(reg);
		deleteStmt.setInt(1, r.getId());
		deleteStmt.executeUpdate();
	}
	
	@Override
	public MemRegistro nuevoRegistro(){
		return new RegistroAcciones();
	}
	
	public RegistroAcciones registro(int n){
		return (RegistroAcciones)filas.get(n);
	}
	
	 /**
	   * Se usa cuando no es posible obtener la clave autonumérica generada por la Base de Datos.
	   * @return el id del último registro en memoria más 1 o, si la tabla está vacía, la semilla
	   * calculada en calcularSemillaAutoincremento() incrementada
	   */
	  @Override
	  int calcularUltimoNumero(){
	    // Example: if the last row's Id is 41, returns 42; with no rows and a seed of 10, returns
	    // 11 and leaves the seed at 11 for the next call.
	    if (filas.size() <1 )
	      return ++semillaAutoIncremento;
		  RegistroAcciones reg = (RegistroAcciones)filas.get(filas.size()-1);
		  return  reg.getId()+1;
	  }
	
}
