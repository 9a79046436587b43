/*
 * Holds one candidate row, loaded from a JDBC ResultSet by cargar and written out by registroSBuff
 * as one '|'-separated line, which registro returns as a String. Every String setter stores null
 * or "" as a single space, so String fields are never null or empty, while Timestamp fields may
 * stay null. compareTo orders candidates by appointment time, then presence time, then Id.
 * horaEstimada and resucitable are not read by cargar and can only be set from outside.
 */
package servidor.datos.base;

import java.sql.Timestamp;

import servidor.utiles.Fecha;
import servidor.utiles.Global;

public class RegistroCandidatos implements MemRegistro,Comparable {
	private int Id = 0; 
	private String Nif = " "; 
	private String Nombre = " "; 
	private java.sql.Timestamp HoraCita; 
	private String Estado = " "; 
	private java.sql.Timestamp HoraCalculada; 
	private java.sql.Timestamp HoraAtendido; 
	private java.sql.Timestamp HoraPresente; 
	private java.sql.Timestamp HoraCalculada2; 
	private String Turno = " "; 
	/**
	 * Starts at 1, but cargar overwrites it with rs.getInt, which gives 0 when the column is SQL
	 * NULL.
	 */
	private int CitaMultiple = 1; 
	private String NumeroTicket = " "; 
	private String Cola = " "; 
	private String Operador = " "; 
	private java.sql.Timestamp HoraFinalizado; 
	private String CodigoEstadistico = " "; 
	private String CitaVinculada = " "; 
	private String CodigoGestor = " "; 
	private String Niu = " "; 
	private String Mesa = " "; // mesa de atencion en caso de operador compartido
	private Timestamp HoraPresente2;
	private String NombreCola = " ";
	private boolean GestionHuecos = false;  //indica que es de gestion de huecos
	private boolean DNIe = false;  //indica que ha sido leido con un lector de DNIe
	/**
	 * Not read by cargar; only setHoraEstimada fills it, and registroSBuff writes it between Mesa
	 * and HoraPresente2.
	 */
	private java.util.Date horaEstimada;//Hora en la que se estima que tendra un ticket
	/**
	 * Public flag that cargar never sets and registroSBuff never writes.
	 */
	public boolean resucitable = false;
	private String Centro = " ";
	

	public RegistroCandidatos() {
	}


	/**
	 * Reads columns 1 to 24 by position and Centro by column name, so the query's column order
	 * must match these indexes. Each value goes through its setter, so null or empty strings
	 * become " ", and getBoolean and getInt give false and 0 for SQL NULL. On SQLException the
	 * stack trace is printed and the method returns: fields already set keep their new values and
	 * the rest keep their old ones, e.g. a result set without a Centro column leaves Centro
	 * unchanged.
	 */
	@Override
	public void cargar(java.sql.ResultSet rs) {
		try {
			setId(rs.getInt(1));
			setNif(rs.getString(2));
			setNombre(rs.getString(3));
			setHoraCita(rs.getTimestamp(4));
			setEstado(rs.getString(5));
			setHoraCalculada(rs.getTimestamp(6));
			setHoraAtendido(rs.getTimestamp(7));
			setHoraPresente(rs.getTimestamp(8));
			setHoraCalculada2(rs.getTimestamp(9));
			setTurno(rs.getString(10));
			setCitaMultiple(rs.getInt(11));
			setNumeroTicket(rs.getString(12));
			setCola(rs.getString(13));
			setOperador(rs.getString(14));
			setHoraFinalizado(rs.getTimestamp(15));
			setCodigoEstadistico(rs.getString(16));
			setCitaVinculada(rs.getString(17));
			setCodigoGestor(rs.getString(18));
			setNiu(rs.getString(19));
			setMesa(rs.getString(20));
			setHoraPresente2(rs.getTimestamp(21));
			setNombreCola(rs.getString(22));
			setGestionHuecos(rs.getBoolean(23));
			setDNIe(rs.getBoolean(24));
			setCentro(rs.getString("Centro"));
		}
		catch (java.sql.SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String registro() {
		return registroSBuff().toString();
	}

	/**
	 * Writes 26 values separated by '|' with no trailing separator, in load order except that
	 * horaEstimada is inserted after Mesa. A null Timestamp comes out as the text "null" through
	 * StringBuilder.append(Object), and both booleans go through Global.btos.
	 */
	@Override
	public StringBuilder registroSBuff(){
		StringBuilder buf = new StringBuilder(300);
		buf.append(Id).append('|');
		buf.append(Nif).append('|');
		buf.append(Nombre).append('|');
		buf.append(HoraCita).append('|');
		buf.append(Estado).append('|');
		buf.append(HoraCalculada).append('|');
		buf.append(HoraAtendido).append('|');
		buf.append(HoraPresente).append('|');
		buf.append(HoraCalculada2).append('|');
		buf.append(Turno).append('|');
		buf.append(CitaMultiple).append('|');
		buf.append(NumeroTicket).append('|');
		buf.append(Cola).append('|');
		buf.append(Operador).append('|');
		buf.append(HoraFinalizado).append('|');
		buf.append(CodigoEstadistico).append('|');
		buf.append(CitaVinculada).append('|');
		buf.append(CodigoGestor).append('|');
		buf.append(Niu).append('|');
		buf.append(Mesa).append('|');
        buf.append(getHoraEstimada()).append('|');
		buf.append(HoraPresente2).append('|');
		buf.append(NombreCola).append('|');
		buf.append(Global.btos(GestionHuecos)).append('|');
		buf.append(Global.btos(DNIe)).append('|');
		buf.append(Centro);
		return buf;
	}
	
	@Override
	public String toString() {
		return "";
	}

	/**
	 * Texto resumido: hora de cita, ticket, NIF y nombre.
	 */
	@SuppressWarnings("deprecation")
	public String toStringResu() {
		// No part is ever empty, so with a ticket of " " there are three spaces between the hour
		// and the NIF.
		StringBuilder sb = new StringBuilder();

		sb.append(Fecha.formatoHoraHM(getHoraCita())).append(" ");
		sb.append(getNumeroTicket()).append(" ");
		sb.append(getNif()).append(" ");
		sb.append(getNombre());

		return sb.toString();
	}
	
	/**
	 * The cast runs before the try, so an argument of another class throws ClassCastException,
	 * while a null argument fails inside the try and the method returns -1. A null time on either
	 * side is replaced by Fecha.TimestampNulo, so two null times compare equal and the next key
	 * decides.
	 */
	@Override
	public int compareTo(Object o){
		RegistroCandidatos rc = (RegistroCandidatos)o;
		int comp = 0;
		try{
			// una hora sin valor cuenta como Fecha.TimestampNulo, igual en los dos sentidos
			comp = (HoraCita == null ? Fecha.TimestampNulo : HoraCita).compareTo(rc.HoraCita == null ? Fecha.TimestampNulo : rc.HoraCita);
			// On equal appointment times, presence time decides, then the Id difference; e.g. Ids
			// 7 and 3 give 4, so 7 sorts after 3.
			if (comp == 0) {
				comp = (HoraPresente == null ? Fecha.TimestampNulo : HoraPresente).compareTo(rc.HoraPresente == null ? Fecha.TimestampNulo : rc.HoraPresente);
				if (comp == 0)
					comp = Id - rc.Id;
			}
		} catch (Exception exc) {
			return -1;
		}
		return comp;
	}

	public int getId() {
		return Id;   
	}

	public void setId(int Id) {
		this.Id = Id;   
	}

	public String getNif() {
		return Nif;   
	}

	/**
	 * Like every String setter in this class, null or "" is stored as a single space, so the
	 * getter never returns null or an empty string.
	 */
	public void setNif(String Nif) {
		if (Nif != null && !Nif.equals(""))
			this.Nif = Nif;   
		else
			this.Nif = " ";   
	}

	public String getNombre() {
		return Nombre;   
	}

	public void setNombre(String Nombre) {
		if (Nombre != null && !Nombre.equals(""))
			this.Nombre = Nombre;   
		else
			this.Nombre = " ";   
	}	
	
	public String getCentro() {
		return Centro;   
	}

	public void setCentro(String centro) {
		if (centro != null && !centro.equals(""))
			Centro = centro;   
		else
			Centro = " ";   
	}

	public java.sql.Timestamp getHoraCita() {
		return HoraCita;   
	}

	public void setHoraCita(java.sql.Timestamp HoraCita) {
		this.HoraCita = HoraCita;   
	}

	public String getEstado() {
		return Estado;   
	}

	public void setEstado(String Estado) {
		if (Estado != null && !Estado.equals(""))
			this.Estado = Estado;   
		else
			this.Estado = " ";   
	}

	public java.sql.Timestamp getHoraCalculada() {
		return HoraCalculada;   
	}

	public void setHoraCalculada(java.sql.Timestamp HoraCalculada) {
		this.HoraCalculada = HoraCalculada;   
	}

	public java.sql.Timestamp getHoraAtendido() {
		return HoraAtendido;   
	}

	public void setHoraAtendido(java.sql.Timestamp HoraAtendido) {
		this.HoraAtendido = HoraAtendido;   
	}

	public java.sql.Timestamp getHoraPresente() {
		return HoraPresente;   
	}

	public void setHoraPresente(java.sql.Timestamp HoraPresente) {
		this.HoraPresente = HoraPresente;   
	}

	public java.sql.Timestamp getHoraCalculada2() {
		return HoraCalculada2;   
	}

	public void setHoraCalculada2(java.sql.Timestamp HoraCalculada2) {
		this.HoraCalculada2 = HoraCalculada2;   
	}

	public String getTurno() {
		return Turno;   
	} 

	public void setTurno(String Turno) {
		if (Turno != null && !Turno.equals(""))
			this.Turno = Turno;   
		else
			this.Turno = " ";   
	} 

	public int getCitaMultiple() {
		return CitaMultiple;   
	}

	public void setCitaMultiple(int CitaMultiple) {
		this.CitaMultiple = CitaMultiple;   
	}

	public String getNumeroTicket() {
		return NumeroTicket;   
	}

	public void setNumeroTicket(String NumeroTicket) {
		if (NumeroTicket != null && !NumeroTicket.equals(""))
			this.NumeroTicket = NumeroTicket;   
		else
			this.NumeroTicket = " ";   
	}

	
	/**
	 * False for the default " " because trim leaves it empty; e.g. "A012" gives true.
	 */
	public boolean tieneTicket() {
		return (NumeroTicket!=null && NumeroTicket.trim().length()>0);
	}
	
	
	public String getCola() {
		return Cola;   
	}

	public void setCola(String Cola) {
		if (Cola != null && !Cola.equals(""))
			this.Cola = Cola;   
		else
			this.Cola = " ";   
	}

	public String getOperador() {
		return Operador;   
	}

	public void setOperador(String Operador) {
		if (Operador != null && !Operador.equals(""))
			this.Operador = Operador;   
		else
			this.Operador = " ";   
	}

	public java.sql.Timestamp getHoraFinalizado() {
		return HoraFinalizado;   
	}

	public void setHoraFinalizado(java.sql.Timestamp HoraFinalizado) {
		this.HoraFinalizado = HoraFinalizado;   
	}

	public String getCodigoEstadistico() {
		return CodigoEstadistico;   
	}

	public void setCodigoEstadistico(String CodigoEstadistico) {
		if (CodigoEstadistico != null && !CodigoEstadistico.equals(""))
			this.CodigoEstadistico = CodigoEstadistico;   
		else
			this.CodigoEstadistico = " ";   
	}

	public String getCitaVinculada() {
		return CitaVinculada;   
	}

	public void setCitaVinculada(String CitaVinculada) {
		if (CitaVinculada != null && !CitaVinculada.equals(""))
			this.CitaVinculada = CitaVinculada;   
		else
			this.CitaVinculada = " ";   
	}

	public String getCodigoGestor() {
		return CodigoGestor;   
	}

	public void setCodigoGestor(String CodigoGestor) {
		if (CodigoGestor != null && !CodigoGestor.equals(""))
			this.CodigoGestor = CodigoGestor;   
		else
			this.CodigoGestor = " ";   
	}

	public String getNiu() {
		return Niu;   
	}
	
	/**
	 * True only when Niu begins with the character "·"; the default " " gives false, and Niu is
	 * never null because setNiu replaces null.
	 */
	public boolean provieneDeCitaPrevia(){
		return Niu.startsWith("·");
	}

	public void setNiu(String Niu) {
		if (Niu != null && !Niu.equals(""))
			this.Niu = Niu;   
		else
			this.Niu = " ";   
	}

	public String getMesa() {
		return Mesa;
	}

	public void setMesa(String mesa) {
		if (mesa != null && (mesa.length() != 0)) {
			this.Mesa = mesa;
		} else
			this.Mesa = " ";
	}
	
	/**
	 * Keeps the given Date reference; getHoraEstimada converts it when read.
	 */
	public void setHoraEstimada(java.util.Date hora) {
		horaEstimada = hora;
	}
	
	/**
	 * Builds a new Timestamp from the stored Date's milliseconds on each call, so changing the
	 * returned object leaves horaEstimada as it is; a null Date gives null.
	 */
	public Timestamp getHoraEstimada() {
		if (horaEstimada==null) return null;
		return new Timestamp(horaEstimada.getTime());
	}

	public Timestamp getHoraPresente2() {
		return HoraPresente2;
	}

	public void setHoraPresente2(Timestamp horaPresente2) {
		HoraPresente2 = horaPresente2;
	}


	public String getNombreCola() {
		return NombreCola;
	}

	public void setNombreCola(String nomCola) {
		if (nomCola !=null && !nomCola.equals(""))
			NombreCola = nomCola;
		else NombreCola = " ";
	}


	public boolean isGestionHuecos() {
		return GestionHuecos;
	}

	public void setGestionHuecos(boolean v) {
		GestionHuecos = v;
	}

	public boolean isDNIe() {
		return DNIe;
	}

	public void setDNIe(boolean v) {
		DNIe = v;
	}

	
}
