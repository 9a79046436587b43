/*
 * Holds one statistical-category row: cargar reads Id, code and category from columns 1 to 3, and
 * registroSBuff writes them as Id|codigo|categoria.
 */
package servidor.datos.base;

public class RegistroCategoriaEstadistica implements MemRegistro {
	private int Id = 0; 
	private String codigo = " ";
	private String categoria = " ";
	
	public RegistroCategoriaEstadistica() {
	}

	
	@Override
	public void cargar(java.sql.ResultSet rs) {
		try {
			setId(rs.getInt(1));
			setCodigo(rs.getString(2));
			setCategoria(rs.getString(3));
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
		buf.append(codigo).append('|');
		buf.append(categoria);
		return buf;
	}

	
	@Override
	public String toString() {
		return codigo+" "+categoria;
	}

	public int getId() {
		return Id;   
	}

	public void setId(int Id) {
		this.Id = Id;   
	}

	public String getCodigo() {
		return codigo;   
	}

	/**
	 * Unlike setCategoria, stores the value as given, so a null code from the database is kept and
	 * prints as "null" in registroSBuff and toString.
	 */
	public void setCodigo(String unCodigo) {
		codigo = unCodigo;
	}

	public String getCategoria() {
		return categoria;   
	}

	/**
	 * Null or "" is stored as a single space.
	 */
	public void setCategoria(String unaCategoria) {
		if (unaCategoria != null && !unaCategoria.equals(""))
			categoria = unaCategoria;   
		else
			categoria = " ";   
	}

	
}
