/*
 * Holds one free-slot row: cargar reads Id, appointment time, queue and shift from columns 1 to 4,
 * and registroSBuff writes them as Id|HoraCita|Cola|Turno. A null HoraCita appears as "null" there
 * and in toString, while Cola and Turno are never empty because their setters store null or "" as
 * a single space.
 */
package servidor.datos.base;

public class RegistroHuecos implements MemRegistro {

	private int Id = 0; 
	private java.sql.Timestamp HoraCita; 
	private String Cola = " "; 
	private String Turno = " ";
	

	public RegistroHuecos() {
	}

	/**
	 * On SQLException the trace is printed and the fields after the failing column keep their old
	 * values.
	 */
	@Override
	public void cargar(java.sql.ResultSet rs) {
		try {
			setId(rs.getInt(1));
			setHoraCita(rs.getTimestamp(2));
			setCola(rs.getString(3));
			setTurno(rs.getString(4));
		}
		catch (java.sql.SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String registro() {
		return registroSBuff().toString();
	}

	@Override
	public StringBuilder registroSBuff(){
		StringBuilder buf = new StringBuilder(20);
		buf.append(Id).append('|');
		buf.append(HoraCita).append('|');
		buf.append(Cola).append('|');
		buf.append(Turno);
		return buf;
	}
	
	@Override
	public String toString() {
		return Cola+" "+Turno+" "+HoraCita;
	}

	public int getId() {
		return Id;   
	}

	public void setId(int Id) {
		this.Id = Id;   
	}

	public java.sql.Timestamp getHoraCita() {
		return HoraCita;   
	}

	public void setHoraCita(java.sql.Timestamp HoraCita) {
		this.HoraCita = HoraCita;   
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

	public String getTurno() {
		return Turno;   
	} 

	public void setTurno(String Turno) {
		if (Turno != null && !Turno.equals(""))
			this.Turno = Turno;   
		else
			this.Turno = " ";   
	} 

}
