/*
 * Keeps candidate rows in memory and mirrors inserts, updates and deletes into the candidatos
 * table through prepared statements built by preparaStmt. cargar loads rows through the base class
 * and then prepares the statements, so every write needs cargar first. Records are
 * RegistroCandidatos, and lookups by name or Id scan filas linearly and return the first match.
 * insert can also write to the database alone, leaving memory and the record's Id unchanged.
 */
package servidor.datos.base;

public class MemTablaCandidatos extends MemTabla  {

	@Override
	public int cargar(String sql) {
		int n=super.cargar(sql);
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
		// The 24 columns set here, then Id as parameter 25, must line up with the indices in
		// update; insert uses the same 24 columns in the same order.
		updateStmt=new SentenciaSQL("UPDATE candidatos SET nif=?, nombre=?, horacita=?, estado=?, horacalculada=?, " +
				"horaAtendido=?, horapresente=?, horaCalculada2=?, turno=?, citamultiple=?, numeroticket=?, cola=?, operador=?," +
				" horaFinalizado=?, CodigoEstadistico=?, citaVinculada=?, codigoGestor=?,NIU=?, mesa=?, horaPresente2=?," +
				" NombreCola=?, GHuecos=?, DNIe=?, Centro = ? WHERE Id=? ");
		insertStmt=new SentenciaSQL("INSERT INTO candidatos (nif, nombre, horacita, estado, horacalculada, horaAtendido, horapresente, " +
				"horaCalculada2, turno, citamultiple, numeroticket, cola, operador, horaFinalizado, CodigoEstadistico, citaVinculada," +
				" codigoGestor, NIU, mesa, horaPresente2,NombreCola, GHuecos, DNIe, Centro) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		deleteStmt=new SentenciaSQL("DELETE FROM candidatos WHERE Id=?");
	}

	@Override
	public void update(MemRegistro reg){
		RegistroCandidatos r = (RegistroCandidatos)reg;
		updateStmt.setString(1, r.getNif());
		updateStmt.setString(2, r.getNombre());
		updateStmt.setTimestamp(3, r.getHoraCita());
		updateStmt.setString(4, r.getEstado());
		updateStmt.setTimestamp(5, r.getHoraCalculada());
		updateStmt.setTimestamp(6, r.getHoraAtendido());
		updateStmt.setTimestamp(7,r.getHoraPresente());
		updateStmt.setTimestamp(8,r.getHoraCalculada2());
		updateStmt.setString(9,r.getTurno());
		updateStmt.setInt(10, r.getCitaMultiple());
		updateStmt.setString(11, r.getNumeroTicket());
		updateStmt.setString(12, r.getCola());
		updateStmt.setString(13,r.getOperador());
		updateStmt.setTimestamp(14,r.getHoraFinalizado());
		updateStmt.setString(15,r.getCodigoEstadistico());
		updateStmt.setString(16, r.getCitaVinculada());
		updateStmt.setString(17, r.getCodigoGestor());
		updateStmt.setString(18, r.getNiu());
		updateStmt.setString(19, r.getMesa());
		updateStmt.setTimestamp(20, r.getHoraPresente2());
		updateStmt.setString(21,r.getNombreCola());
		updateStmt.setBoolean(22,r.isGestionHuecos());
		updateStmt.setBoolean(23, r.isDNIe());
		updateStmt.setString(24, r.getCentro());

		// Id selects the row; it is the last parameter because the WHERE clause follows the 24 SET
		// columns.
		updateStmt.setInt(25, r.getId());
		updateStmt.executeUpdate();
	}

	@Override
	public void insert(MemRegistro reg) {
		// The single-argument form always adds the record to memory and assigns the generated Id.
		insert(reg,true);
	}

	/**
	 * Graba el registro en la base de datos
	 * @param reg
	 * @param aMemoria si es true, el registro actual que se le pasa, aparte de añadirlo a la base de datos se añade también a la tabla en memoria
	 */
	public void insert(MemRegistro reg, boolean aMemoria) {
		RegistroCandidatos r = (RegistroCandidatos)reg;
		insertStmt.setString(1, r.getNif());
		insertStmt.setString(2, r.getNombre());
		insertStmt.setTimestamp(3, r.getHoraCita());
		insertStmt.setString(4, r.getEstado());
		insertStmt.setTimestamp(5, r.getHoraCalculada());
		insertStmt.setTimestamp(6, r.getHoraAtendido());
		insertStmt.setTimestamp(7,r.getHoraPresente());
		insertStmt.setTimestamp(8,r.getHoraCalculada2());
		insertStmt.setString(9,r.getTurno());
		insertStmt.setInt(10, r.getCitaMultiple());
		insertStmt.setString(11, r.getNumeroTicket());
		insertStmt.setString(12, r.getCola());
		insertStmt.setString(13,r.getOperador());
		insertStmt.setTimestamp(14,r.getHoraFinalizado());
		insertStmt.setString(15, r.getCodigoEstadistico());
		insertStmt.setString(16, r.getCitaVinculada());
		insertStmt.setString(17, r.getCodigoGestor());
		insertStmt.setString(18, r.getNiu());
		insertStmt.setString(19, r.getMesa());
		insertStmt.setTimestamp(20, r.getHoraPresente2());
		insertStmt.setString(21, r.getNombreCola());
		insertStmt.setBoolean(22,r.isGestionHuecos());
		insertStmt.setBoolean(23, r.isDNIe());
		insertStmt.setString(24, r.getCentro());

		insertStmt.executeUpdate();
		// With aMemoria false no Id is fetched and filas is not touched, so the record exists in
		// the database only and memory lookups won't find it.
		if (aMemoria) {
			// The Id is set before adding to filas so that buscarId finds it and
			// calcularUltimoNumero can derive the next fallback Id from it.
			r.setId(autoNumericoObtenido());

			filas.add(reg);
		}
	}

	@Override
	public void delete(MemRegistro reg){
		RegistroCandidatos r = (RegistroCandidatos)reg;
		// Removal from filas uses the list's equals on the record; a record not in filas is still
		// deleted from the database by its Id.
		filas.remove(reg);
		deleteStmt.setInt(1, r.getId());
		deleteStmt.executeUpdate();
	}

	@Override
	public MemRegistro nuevoRegistro(){
		return new RegistroCandidatos();
	}

	public RegistroCandidatos registro(int n){
		return (RegistroCandidatos)filas.get(n);
	}

	public RegistroCandidatos buscarNombre(String nombre) {
		for(MemRegistro fila : filas) {
			RegistroCandidatos reg = (RegistroCandidatos)fila;
			// Name match ignores case; a record with a null nombre makes this throw.
			if (reg.getNombre().equalsIgnoreCase(nombre)) 
				return reg;
		}
		return null;
	}

	public RegistroCandidatos buscarId(int Id) {
		for(MemRegistro fila : filas) {
			RegistroCandidatos reg = (RegistroCandidatos)fila;
			// Scans in load order; with duplicate Ids the earliest record in filas wins.
			if (reg.getId()==Id) 
				return reg;
		}
		return null;
	}


	/**
	 * Se usa cuando no es posible obtener la clave autonumérica generada por la Base de Datos.
	 * @return el id del último registro en memoria más 1 o, si la tabla está vacía, la semilla
	 * calculada en calcularSemillaAutoincremento() incrementada
	 */
	@Override
	int calcularUltimoNumero(){
		if (filas.size() <1 )
			return ++semillaAutoIncremento;
		// Takes the last row in filas, not the highest Id; example: last Id 41 gives 42, and an
		// empty table with seed 10 gives 11.
		RegistroCandidatos reg = (RegistroCandidatos)filas.get(filas.size()-1);
		return  reg.getId()+1;
	}

}
