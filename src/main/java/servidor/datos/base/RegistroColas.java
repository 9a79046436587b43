/*
 * Holds one queue's configuration row, loaded by cargar from 17 positional columns and written by
 * registroSBuff as one '|'-separated line. String setters store null or "" as a single space, and
 * setCola also uppercases the code. setTiempoRetraso keeps the delay in seconds and derives a
 * millisecond value, falling back to the global configuration for values below 1. textoCerrada and
 * necesitaSuplentes are not read from the result set.
 */
package servidor.datos.base;

import servidor.Configuracion;
import servidor.utiles.Global;

public class RegistroColas implements MemRegistro {
	private int Id = 0; 
	private String Cola = " "; 	
	private String Descripcion = " "; 
	private int Bonificacion = 0; 
	private int Numero = 0; 
	private boolean Activa = false; 
	private String CodigoEstadistico = " "; 
	private boolean CitaPrevia = false; 
	private boolean Cerrada = false; 
	private String textoCerrada = " "; 
	private int UmbralSuplencia = 0; 
	private int TiempoMedio = 0; 
	private int IdSala = 0;
	private String TextoSalaEspera = " ";
	private int TiempoRetraso = 0;
	/**
	 * Default that applies until setTiempoRetraso runs; cargar always calls it, so after a load
	 * this holds the derived value.
	 */
	private int tiempoRetrasoMiliseg = 20_000; 
	private boolean nifObligatorio = false;
	private boolean colaEspecial = false;
	private boolean HuecosOpe = false;
	/**
	 * Public flag that cargar never sets and registroSBuff never writes.
	 */
	public boolean necesitaSuplentes = false;
		
	
	/**
	 * Reads columns 1 to 17 by position, so the query must keep this order; textoCerrada keeps its
	 * value unless setTextoCerrada is called. On SQLException the trace is printed and the fields
	 * after the failing column keep their old values.
	 */
	@Override
	public void cargar(java.sql.ResultSet rs) {
		try {
			setId(rs.getInt(1));
			setCola(rs.getString(2));
			setDescripcion(rs.getString(3));
			setBonificacion(rs.getInt(4));
			setNumero(rs.getInt(5));
			setActiva(rs.getBoolean(6));
			setCodigoEstadistico(rs.getString(7));
			setCitaPrevia(rs.getBoolean(8));
			setCerrada(rs.getBoolean(9));
			setUmbralSuplencia(rs.getInt(10));
			setTiempoMedio(rs.getInt(11));
			setIdSala(rs.getInt(12));
			setNifObligatorio(rs.getBoolean(13));
			setColaEspecial(rs.getBoolean(14));
			setHuecosOpe(rs.getBoolean(15));
			setTiempoRetraso(rs.getInt(16));
			setTextoSalaEspera(rs.getString(17));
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
	 * Writes 18 values, in load order except that TiempoRetraso and TextoSalaEspera come right
	 * after IdSala, before the three trailing flags, and textoCerrada closes the line with no '|'
	 * after it.
	 */
	@Override
	public StringBuilder registroSBuff(){
		StringBuilder buf = new StringBuilder(100);
		buf.append(Id).append('|');
		buf.append(Cola).append('|');
		buf.append(Descripcion).append('|');
		buf.append(Bonificacion).append('|');
		buf.append(Numero).append('|');
		buf.append(Global.btos(Activa)).append('|');
		buf.append(CodigoEstadistico).append('|');
		buf.append(Global.btos(CitaPrevia)).append('|');
		buf.append(Global.btos(Cerrada)).append('|');
		buf.append(UmbralSuplencia).append('|');
		buf.append(TiempoMedio).append('|');
		buf.append(IdSala).append('|');
		buf.append(TiempoRetraso).append('|');
		buf.append(TextoSalaEspera).append('|');
		buf.append(Global.btos(nifObligatorio)).append('|');
		buf.append(Global.btos(colaEspecial)).append('|');
		buf.append(Global.btos(HuecosOpe)).append('|');
		buf.append(textoCerrada);
		return buf;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A one-character code gets a leading space, so "B" and "AB" both take two positions
		// before " - ".
		String ncola = Cola.length()==1 ? " "+Cola : Cola;
		sb.append(ncola).append(" - ");
		sb.append(Global.ajustarDer(Descripcion,25));

		// An inactive queue shows only *INACTIVA*; the other markers appear only for active
		// queues, e.g. active, closed and with cita previa gives " CERR CITA".
		if (!Activa) {
			sb.append(" *INACTIVA*");
		} else {
			if (Cerrada) sb.append(" CERR");
			if (CitaPrevia) sb.append(" CITA");
			if (nifObligatorio) sb.append(" NIF");
		}
		
		return sb.toString();
	}

	public int getId() {
		return Id;   
	}

	public void setId(int Id) {
		this.Id = Id;   
	}

	public String getCola() {
		return Cola;   
	}

	public void setCola(String Cola) {
		// Stores the code in upper case, e.g. "b" becomes "B".
		if (Cola != null && !Cola.equals(""))
			this.Cola = Cola.toUpperCase();   
		else
			this.Cola = " ";   
	}

	public String getDescripcion() {
		return Descripcion;   
	}

	public void setDescripcion(String Descripcion) {
		if (Descripcion != null && !Descripcion.equals(""))
			this.Descripcion = Descripcion;   
		else
			this.Descripcion = " ";   
	}

	public int getBonificacion() {
		return Bonificacion;   
	}

	public void setBonificacion(int Bonificacion) {
		this.Bonificacion = Bonificacion;   
	}

	public int getNumero() {
		return Numero;   
	}

	public void setNumero(int Numero) {
		this.Numero = Numero;   
	}

	public boolean isActiva() {
		return Activa;   
	}

	public void setActiva(boolean Activa) {
		this.Activa = Activa;   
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

	public boolean isCitaPrevia() {
		return CitaPrevia;   
	}

	public void setCitaPrevia(boolean CitaPrevia) {
		this.CitaPrevia = CitaPrevia;   
	}

	public boolean isCerrada() {
		return Cerrada;   
	}
	/**
	 * Returns the same field as esColaEspecial.
	 */
	public boolean isEspecial() {
		return colaEspecial;
	}

	public void setCerrada(boolean Cerrada) {
		this.Cerrada = Cerrada;   
	}

	public int getUmbralSuplencia() {
		return UmbralSuplencia;   
	}

	public void setUmbralSuplencia(int valorUmbral) {
		this.UmbralSuplencia = valorUmbral;   
	}
	
	public int getTiempoMedio() {
		return TiempoMedio;   
	}

	public void setTiempoMedio(int tiempoMedio) {
		TiempoMedio = tiempoMedio;   
	}

	/**
	 * Returns the numeric id as text, e.g. 4 gives "4".
	 */
	public String getIdSala() {
		return ""+IdSala;   
	}

	public void setIdSala(int idSala) {
		IdSala = idSala;   
	}

	public String getTextoSalaEspera() {
		return TextoSalaEspera;   
	}

	public void setTextoSalaEspera(String TextoSalaEspera) {
		if (TextoSalaEspera != null && !TextoSalaEspera.equals(""))
			this.TextoSalaEspera = TextoSalaEspera;   
		else
			this.TextoSalaEspera = " ";   
	}

	public int getTiempoRetraso() {
		return TiempoRetraso;
	}
	
	public void setTiempoRetraso(int tiempoRetraso) {
		// TiempoRetraso stores the value as given, and the milliseconds are derived from it: 15
		// gives 15000, while 0 or any negative value takes retrasoTicket from
		// Configuracion.getConfiguracion() instead.
		TiempoRetraso = tiempoRetraso;
		if (tiempoRetraso<1)
			tiempoRetrasoMiliseg = Configuracion.getConfiguracion().retrasoTicket;
		else tiempoRetrasoMiliseg = tiempoRetraso*1000;
	}
	
	public int getTiempoRetrasoMiliseg() {
		return tiempoRetrasoMiliseg;		
	}

	public boolean isNifObligatorio() {
		return nifObligatorio;
	}

	public void setNifObligatorio (boolean nifObligatorio) {
		this.nifObligatorio = nifObligatorio;
	}

	public void setColaEspecial (boolean colaEspecial) {
		this.colaEspecial = colaEspecial;
	}
		
	public void setHuecosOpe (boolean huecosOpe) {
		this.HuecosOpe = huecosOpe;
	}
	
	public boolean esColaEspecial() {
		return colaEspecial;
	}
	

	public void setTextoCerrada(String txt) {
		if (txt != null && !txt.equals(""))
			this.textoCerrada = txt;
		else this.textoCerrada = " ";   
	}

	public String getTextoCerrada() {
		return textoCerrada;
	}

}
