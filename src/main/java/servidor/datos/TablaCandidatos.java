/*
 * Keeps candidate records in the in-memory table inherited from MemTablaCandidatos and moves them
 * through single-letter state codes: " " for a reservation, "P" present, "A", "D", "S" and "X".
 * Creation methods fill a fresh record and insert it. State and queue methods find a record by Id
 * or by scanning filas, change fields and pass it to update. Queue-based times come from the
 * shared tablaColas field, which must be assigned before any method that reads it. The methods
 * with a 2 suffix, and the note methods, go to the database through BaseDatos and return nothing
 * useful while recuperacionActivada is set.
 */
package servidor.datos;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import servidor.Configuracion;
import servidor.clientes.Gestores;
import servidor.clientes.Operador;
import servidor.clientes.Operadores;
import servidor.datos.base.MemRegistro;
import servidor.datos.base.MemTablaCandidatos;
import servidor.datos.base.RegistroCandidatos;
import servidor.utiles.Fecha;

public class TablaCandidatos extends MemTablaCandidatos {

	/**
	 * Public and not set here; horaPorCola, horaPorColaReenvio, modificaColaMesaCandidato and the
	 * creation methods all dereference it.
	 */
	public TablaColas tablaColas;
	/**
	 * Read once when the table is built; it is the fallback when a caller passes a blank centro.
	 */
	String centroFijo = Configuracion.getConfiguracion().codigoCentro;
	
	/**
	 * Writes Notas straight to the candidatos table by Id without touching the in-memory record;
	 * SQL errors are printed and swallowed.
	 */
	public void grabarNota(int id, String texto) {
		try {
			if(BaseDatos.bd().recuperacionActivada)  return;
			
			PreparedStatement stmt = BaseDatos.bd().conexion.prepareStatement("UPDATE candidatos SET Notas=? WHERE Id=? ");
			stmt.setString(1,texto);
			stmt.setInt(2, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException exc) {
			exc.printStackTrace();
		}		
	}
	
	/**
	 * An unknown Id is ignored; the HoraAtendido set here is what candidatosEnTransito later
	 * measures its ten-minute window from.
	 */
	public void ponerEstadoDescartado(int id, String operador, String mesa, String centro) throws Exception {
		RegistroCandidatos reg = buscarId(id);
		if(reg != null) {
			reg.setEstado("D");
			reg.setHoraAtendido(Fecha.ahora());
			reg.setOperador(operador);
			reg.setMesa(mesa);
			// A centro made only of spaces counts as blank too, because it is trimmed before the
			// comparison.
			if(centro.trim().equals("")) centro = centroFijo;
			reg.setCentro(centro);
			
			update(reg);
		}
	}	
	
	public void ponerEstadoAtendido (int id) throws Exception {
		RegistroCandidatos reg = buscarId(id);
		if(reg != null) {
			reg.setEstado("A");
			// For state "A", HoraPresente2 is simply the current time, not the queue-delayed time
			// used elsewhere.
			reg.setHoraPresente2(Fecha.ahora());
			update(reg);
		}
	}
	
	/**
	 * Update failures are silently dropped, so the record keeps "S" in memory even if the change
	 * was not stored.
	 */
	public void ponerEstadoFinalizado(int id, boolean vinculado) {
			RegistroCandidatos reg = buscarId(id);
			if(reg == null) return;

			reg.setEstado("S");
			reg.setHoraFinalizado(Fecha.ahora());
			try {
				update(reg);
			} catch (Exception exc) {
			}
	}
	
	/**
	 * Copies the caller's state and times onto the live record, and stamps HoraPresente with now
	 * and HoraPresente2 with now plus the queue delay; returns null when the Id is not held.
	 */
	public RegistroCandidatos cambiaEstado(RegCandidato rc) throws SQLException {
			// An empty ticket becomes a single space before it is stored.
			if(rc.ticket.length() < 1) rc.ticket = " ";
			RegistroCandidatos reg = buscarId(rc.Id);
			if(reg == null) return null;
			
			reg.setEstado(rc.estado);
			reg.setHoraCalculada(rc.horaCalculada);
			reg.setHoraCalculada2(rc.horaCalculada2);
			reg.setHoraPresente(Fecha.ahora());
			reg.setHoraPresente2(horaPorCola(reg.getCola()));
			reg.setCitaMultiple(rc.numCitas);
			reg.setNumeroTicket(rc.ticket);
			reg.setCodigoGestor(rc.codigoGestor);
			reg.setMesa(rc.mesa);
			reg.setCitaVinculada(rc.citaVinculada);
			
			//Si pasamos a estado P, marcar la gestión de huecos si proviene de cita previa
			if(rc.estado.equals("P")) {
				if(reg.provieneDeCitaPrevia())
					reg.setGestionHuecos(true);
			
				//Si usa DNIe, marcar el usoDNIE si el valor devuelto lo marca
				if(rc.usoDNIe) reg.setDNIe(true);
			}
			
			update(reg);
			return reg;
	}

	/**
	 * The delay is added to epoch milliseconds, so getTiemposRetraso is used as milliseconds; a
	 * delay of 300000 gives a time five minutes from now.
	 */
	public java.sql.Timestamp horaPorCola(String cola) {
		int p = tablaColas.getTiemposRetraso(cola);
		//Se garantiza un tiempo en la cola a partir de ahora
		return new Timestamp(System.currentTimeMillis() + p);
	}
	
	public java.sql.Timestamp horaPorColaReenvio(String cola) {
		//Le aumentamos 1 minuto de play
		int p = tablaColas.getTiemposRetraso(cola);
		// Same as horaPorCola plus 60000 ms, so a delay of 300000 gives six minutes from now.
		return new Timestamp(System.currentTimeMillis() + p + 60000);
	}	
	
	public void PresentesSegundaCita(String numeroTicket, String id) {
		//Marcamos como presente la cita pendiente con ese id
		
		int ID = Integer.parseInt(id);
		
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			// Only a reserved record (state " ") with this Id changes; both calculated times take
			// the appointment time, so the person keeps their booked place.
			if (r.getId()== ID && r.getEstado().equals(" ")) {				
				r.setEstado("P");
				r.setHoraCalculada(r.getHoraCita());
				r.setHoraCalculada2(r.getHoraCita());
				r.setNumeroTicket(numeroTicket);
				r.setHoraPresente(Fecha.ahora());
				r.setHoraPresente2(horaPorCola(r.getCola()));
				try {
					update(r);
				} catch (Exception exc) {
				}
				//Solo el primero que encuentre, lo pone presente
				break;
			}
		}
	}	

	public void modificaColaMesaCandidato(RegCandidato rc) throws SQLException {
		// An Id no longer in memory is ignored, as in the other lookups.
		RegistroCandidatos reg = buscarId(rc.Id);
		if (reg == null) return;
		boolean cambiarCodEstadistico = false;
		String nuevoCodEstadistico = "";
		
		// The statistical code follows the new queue only for walk-ins; records from a prior
		// appointment keep theirs.
		if(!reg.provieneDeCitaPrevia()) {
			cambiarCodEstadistico = true;
			nuevoCodEstadistico = tablaColas.codigoEstadistico(rc.colaDeseada);			
		}
		
		// For a multiple appointment, every record with the same citaVinculada and citaMultiple
		// above 1, reg included, gets the same mesa and queue; the decision on the statistical
		// code is taken from reg alone.
		if(reg.getCitaMultiple()>1) {
			//Tenemos que cambiar en todos los asociados.
			for(int i=0; i<filas.size(); i++) {
				RegistroCandidatos r = registro(i);				
				if (r.getCitaVinculada().equals(reg.getCitaVinculada()) && r.getCitaMultiple() > 1) {
					r.setMesa(rc.mesa);
					r.setCola(rc.colaDeseada);
					r.setNombreCola(tablaColas.getDescripcion(rc.colaDeseada));
					if(cambiarCodEstadistico) r.setCodigoEstadistico(nuevoCodEstadistico);
					update(r);
				}
			}
		} else {			
			reg.setMesa(rc.mesa);
			reg.setCola(rc.colaDeseada);
			reg.setNombreCola(tablaColas.getDescripcion(rc.colaDeseada));
			if(cambiarCodEstadistico) reg.setCodigoEstadistico(nuevoCodEstadistico);
			
			update(reg);
		}
	}
	
	//Método que cambia la categoría estadística de un candidato
	public void cambiarCategoriaEstadistica(int id, String categoria) {
		RegistroCandidatos reg = buscarId(id);
		
		if(reg != null) {
			reg.setCodigoEstadistico(categoria);
			update(reg);			
		}
	}
	
	/**
	 * Each present record in the queue gets HoraCalculada = HoraCalculada2 minus the bonus in ms;
	 * for example 10:00:00 minus 120000 gives 09:58:00. Because it starts from HoraCalculada2,
	 * repeated calls replace the bonus rather than add to it.
	 */
	public void bonificarPresentesDeCola(String cola, long bonificacion) {
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			if(r.getCola().equals(cola) && r.getEstado().equals("P")) {
				//Modificar su hora:
				long hora = r.getHoraCalculada2().getTime() - bonificacion;
				
				r.setHoraCalculada(new Timestamp(hora));
				try {
					update(r);
				} catch (Exception exc) {
				}
			}
		}
	}	
	
	/**
	 * Returns the first reserved record with this NIF whose NIU is longer than 8 characters, or
	 * null when none matches.
	 */
	public RegistroCandidatos buscarMasCitasPorNif(String nif)	{
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			if (r.getNif().equals(nif) && r.getEstado().equals(" ")  && r.getNiu().length() > 8) {
				return r;					
			}
		}
		return null;
	}
	
	/**
	 * Builds a present walk-in or arrival record with citaMultiple 1; HoraCalculada is the
	 * caller's bonus-adjusted time.
	 */
	public RegistroCandidatos nuevoCandidatoPresente (String nif, String nombre, java.sql.Timestamp horaCita, 
			String turno, String ticket, String cola, String colaEstadistica, 
			String codigoGestor, String niu, java.sql.Timestamp horaBonificada, boolean usoGestionHuecos, boolean usoDNIe, String centro ) throws SQLException {
		
	RegistroCandidatos reg = (RegistroCandidatos)nuevoRegistro();
	
		reg.setNif(nif);
		reg.setNombre(nombre);
		reg.setEstado("P");
		reg.setTurno(turno);
		reg.setCitaMultiple(1);
		reg.setNumeroTicket(ticket);

		reg.setCola( cola );					
		reg.setNombreCola( tablaColas.getDescripcion( cola ) );
			
		reg.setHoraCita		(horaCita);
		reg.setHoraCalculada(horaBonificada);
		reg.setHoraPresente	(Fecha.ahora());
		
		reg.setGestionHuecos(usoGestionHuecos);
		reg.setDNIe(usoDNIe);

		//La hora es en caso de que no tenga cita previa la hora de su llegada, y en caso de que sí tenga, la hora de su cita
		
		if(reg.getHoraPresente().before(horaCita) && niu.length()>8) {
			reg.setHoraCalculada2(horaCita);
		}
		else {				
			reg.setHoraCalculada2(reg.getHoraPresente());				
		}				
		
		reg.setCodigoEstadistico(colaEstadistica);
		reg.setCodigoGestor(codigoGestor);
		reg.setHoraPresente2(horaPorCola  ( reg.getCola() ));
		reg.setNiu(niu);
		// Sin centro concreto se usa el centro configurado
		if(centro.trim().equals("")) {
			centro = centroFijo;
		}
		reg.setCentro(centro);
		
		// The record is only added to the table here, after every field is set.
		insert(reg);
		return reg;
	}	
	
	/**
	 * Identical to nuevoCandidatoPresente except that it also stores mesa and takes HoraPresente2
	 * from horaPorColaReenvio, one minute later.
	 */
	public RegistroCandidatos nuevoCandidatoPresenteReenvio (String nif, String nombre, java.sql.Timestamp horaCita, 
			String turno, String ticket, String cola, String colaEstadistica, 
			String codigoGestor, String niu, java.sql.Timestamp horaBonificada, boolean usoGestionHuecos, boolean usoDNIe , 
			String mesa, String centro) throws SQLException {
		
	RegistroCandidatos reg = (RegistroCandidatos)nuevoRegistro();
	
		reg.setNif(nif);
		reg.setNombre(nombre);
		reg.setEstado("P");
		reg.setTurno(turno);
		reg.setCitaMultiple(1);
		reg.setNumeroTicket(ticket);

		reg.setCola( cola );					
		reg.setNombreCola( tablaColas.getDescripcion( cola ) );
			
		reg.setHoraCita		(horaCita);
		reg.setHoraCalculada(horaBonificada);
		reg.setHoraPresente	(Fecha.ahora());
		
		reg.setGestionHuecos(usoGestionHuecos);
		reg.setDNIe(usoDNIe);

		//La hora es en caso de que no tenga cita previa la hora de su llegada, y en caso de que sí tenga, la hora de su cita
		
		if(reg.getHoraPresente().before(horaCita) && niu.length()>8) {
			reg.setHoraCalculada2(horaCita);
		}
		else {				
			reg.setHoraCalculada2(reg.getHoraPresente());				
		}				
		
		reg.setCodigoEstadistico(colaEstadistica);
		reg.setCodigoGestor(codigoGestor);
		reg.setHoraPresente2(horaPorColaReenvio  ( reg.getCola() ));
		reg.setNiu(niu);
		reg.setMesa(mesa);
		// Sin centro concreto se usa el centro configurado
		if(centro.trim().equals("")) {
			centro = centroFijo;
		}
		reg.setCentro(centro);

		insert(reg);
		return reg;
	}	
	
	/**
	 * A reservation: state " ", with no ticket, presence or calculated times, NIU equal to the
	 * NIF, gestion de huecos on and always the configured centre. PresentesSegundaCita and
	 * buscarMasCitasPorNif look for this " " state.
	 */
	public RegistroCandidatos nuevoCandidatoReserva (String nif, String nombre, java.sql.Timestamp horaCita, 
			String turno, String cola, String colaEstadistica, boolean usoDNIe) throws SQLException {
		
	RegistroCandidatos reg = (RegistroCandidatos)nuevoRegistro();
	
		reg.setNif(nif);
		reg.setNombre(nombre);
		reg.setEstado(" ");
		reg.setTurno(turno);
		reg.setCitaMultiple(1);

		reg.setCola( cola );					
		reg.setNombreCola( tablaColas.getDescripcion( cola ) );
		
		reg.setHoraCita		(horaCita);
		reg.setCodigoEstadistico(colaEstadistica);
		reg.setNiu(nif);
		reg.setGestionHuecos(true);
		reg.setDNIe(usoDNIe);
		reg.setCentro(centroFijo);
		insert(reg);
		return reg;
	}

	
	/**
	 * Returns the record's string form from registro(), or null for an unknown Id.
	 */
	public String buscarRegistroPorId(int id) {
		RegistroCandidatos rc = buscarId(id);
		if(rc == null) return null;
		return rc.registro();
	}
	
	/**
	 * Scans memory for exact NIF matches in any state; returns an empty array when there are none.
	 */
	public RegistroCandidatos[] datosPorNif (String NifBuscado) {
		ArrayList<RegistroCandidatos> regs = new ArrayList<RegistroCandidatos>();
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			if (r.getNif().equals(NifBuscado) ) {				
				regs.add(r);					
			}
		}
		return regs.toArray(new RegistroCandidatos[regs.size()]);
	}	
	
	public String datosNotaFichero (String tabla, String id) {
		
		try {
			if(BaseDatos.bd().recuperacionActivada) return null;
			
				// The table name is concatenated into the SQL, so it must be word characters with
				// at most one dot-qualified part; any other name, or null, returns null.
				if(tabla == null || !tabla.matches("\\w+(\\.\\w+)?")) return null;
				try (PreparedStatement s = BaseDatos.bd().conexion.prepareStatement("SELECT Id, Nif, Notas From "+tabla+" where Id = ?")) {
				s.setString(1, id);
				ResultSet rs = s.executeQuery();
				String nn = "";
				while(rs.next()) {
					// Each row overwrites nn, so the result is "Nif##Id##Notas" of the last row
					// read, or an empty string when no row matches.
					nn = rs.getString("Nif")+"##"+rs.getString("Id")+"##"+rs.getString("Notas");
				}
				rs.close();
			
				return nn;
				}

			} catch (Exception exc) {
				exc.printStackTrace();
				return null;
			}
	}
	
	/**
	 * Reads the Candidatos table rather than memory; returns null during recovery or on any error
	 * and an empty array when nothing matches.
	 */
	public RegistroCandidatos[] datosPorNif2 (String NifBuscado) {
		
		try {
			
			if(BaseDatos.bd().recuperacionActivada) return null;
			
			ArrayList<RegistroCandidatos> regs = new ArrayList<RegistroCandidatos>();
				try (PreparedStatement s = BaseDatos.bd().conexion.prepareStatement("SELECT * From Candidatos where Nif = ?")) {
				s.setString(1, NifBuscado);
				ResultSet rs = s.executeQuery();
				
				while(rs.next()) {
					RegistroCandidatos rc = new RegistroCandidatos ();
					rc.cargar(rs);
					String nn = rs.getString("Notas");
					if(nn!=null) {
						// Si tiene notas, ponemos en NIU un flag que indica que puede mostrarlas
						if ( nn.length() > 3 ) rc.setNiu("S");
					}
					regs.add(rc);					
				}
				rs.close();
			
				return regs.toArray(new RegistroCandidatos[regs.size()]);
				}

			} catch (Exception exc) {
				exc.printStackTrace();
				return null;
			}
	}
	
	/**
	 * Same as datosPorNif2 but keyed on NumeroTicket.
	 */
	public RegistroCandidatos [] datosPorTicket2(String ticketBuscado) {
		try {
			
			if(BaseDatos.bd().recuperacionActivada) return null;
			
			ArrayList<RegistroCandidatos> regs = new ArrayList<RegistroCandidatos>();
			try (PreparedStatement s = BaseDatos.bd().conexion.prepareStatement("SELECT * From Candidatos where NumeroTicket = ?")) {
				s.setString(1, ticketBuscado);
				ResultSet rs = s.executeQuery();
			
				while(rs.next()) {
					RegistroCandidatos rc = new RegistroCandidatos ();
					rc.cargar(rs);
					String nn = rs.getString("Notas");
					if(nn!=null) {
						// Si tiene notas, ponemos en NIU un flag que indica que puede mostrarlas
						if ( nn.length() > 3 ) rc.setNiu("S");
					}
					regs.add(rc);					
				}
				rs.close();
		
				return regs.toArray(new RegistroCandidatos[regs.size()]);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same as datosPorNif2 but over HistoricoCandidatos.
	 */
	public RegistroCandidatos[] datosPorNif2Historico (String nif) {
		
		try {
			
			if(BaseDatos.bd().recuperacionActivada) return null;
			
			ArrayList<RegistroCandidatos> regs = new ArrayList<RegistroCandidatos>();
			try (PreparedStatement s = BaseDatos.bd().conexion.prepareStatement("SELECT * From HistoricoCandidatos where Nif = ?")) {
				s.setString(1, nif);
				ResultSet rs = s.executeQuery();
				while(rs.next()) {
					RegistroCandidatos rc = new RegistroCandidatos ();
					rc.cargar(rs);
					String nn = rs.getString("Notas");
					if(nn!=null) {
						// Si tiene notas, ponemos en NIU un flag que indica que puede mostrarlas
						if ( nn.length() > 3 ) rc.setNiu("S");
					}
					regs.add(rc);					
				}
				rs.close();
		
				return regs.toArray(new RegistroCandidatos[regs.size()]);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * In-memory exact match on the ticket number, in any state.
	 */
	public RegistroCandidatos[] datosPorTicket (String ticketBuscado) {
		ArrayList<RegistroCandidatos> regs = new ArrayList<RegistroCandidatos>();
		
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			if (r.getNumeroTicket().equals(ticketBuscado)) {
				regs.add(r);					
			}
		}
		return regs.toArray(new RegistroCandidatos[regs.size()]);
	}
	
	/**
	 * The tablaColas parameter hides the field, so the caller chooses which queue table supplies
	 * the waiting rooms.
	 */
	public ArrayList<String> candidatosEnTransito (TablaColas tablaColas, Operadores operadores) {
		long ahora = (new Date()).getTime();
		ArrayList<String> lista = new ArrayList<String> ();
		
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			// Ten minutes is 600000 ms: a record attended at 10:00:00 is listed until 10:09:59.999
			// and dropped from 10:10:00.
			if ( r.tieneTicket() && r.getEstado().equals("D") && ((ahora - r.getHoraAtendido().getTime()) < (60*1000)*10L) ) {
				
				String sala = tablaColas.getSalaEspera(r.getCola());
				
				Operador op = operadores.get(r.getMesa());
				// Records whose mesa has no matching operator are left out.
				if (op!=null) {
				
					String localizacion = op.getLocalizacion();
					
					// Pipe-separated line: the literal "xxx", then ticket, mesa, waiting room,
					// HoraCalculada2 as Timestamp text and the operator's location.
					lista.add (	"xxx"
									+"|"+r.getNumeroTicket()
									+"|"+r.getMesa()
									+"|"+sala
									+"|"+r.getHoraCalculada2()
									+"|"+localizacion
								);
				}
			}
		}
		
		return lista;
	}

	/**
	 * Sends the record back to "P" with no mesa and tells the gestores; if the update throws, it
	 * returns before notifying or touching linked records.
	 */
	public void resucitar(RegistroCandidatos reg, Gestores gestores) {
		reg.setEstado("P");
		reg.setMesa("");
		try {
			update(reg);
		}catch (Exception exc) { exc.printStackTrace(); return; }
		
		gestores.enviarCambioEstadoCandidato( reg.registro() );
		// Single appointments stop here.
		if(reg.getCitaMultiple() < 2) return; 
		
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);			
			// The other linked records (same citaVinculada, another Id, citaMultiple above 1)
			// become "X" with no mesa; each is notified even when its own update failed.
			if (r.getCitaVinculada().equals(reg.getCitaVinculada()) && r.getId() != reg.getId()
					&& r.getCitaMultiple() > 1) {
				
				r.setEstado("X");
				r.setMesa("");
				
				try {
					update(r);
				}catch (Exception exc) { exc.printStackTrace(); }
				
				gestores.enviarCambioEstadoCandidato( r.registro() );
			}
		}
	}
	
	/**
	 * A null resucitador is ignored; otherwise it is emptied and refilled with every record now in
	 * memory.
	 */
	public void restaurarResucitados(Resucitador resucitador) {
		if(resucitador==null) return;
		
		resucitador.vaciar();
		
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			resucitador.add(r);
		}
	}
	
	/**
	 * True as soon as one appointment time is strictly after hora; an empty table gives false.
	 */
	public boolean hayCandidatoPosterior(Date hora) {
		for(int i=0; i<filas.size(); i++) {
			RegistroCandidatos r = registro(i);
			if(r.getHoraCita().after(hora)) 
				return true;
		}
		return false;
	}
	
	public void salvarDatos(String path) {
		try {
			// Opens with append off, so an existing file is overwritten; one line per record, and
			// any exception is swallowed.
			PrintStream salida = new PrintStream(new FileOutputStream(path, false));
			for(MemRegistro r:filas) 
				salida.println(r.registroSBuff().toString());
			salida.close();
		}catch(Exception e) {
			
		}
	}
}
