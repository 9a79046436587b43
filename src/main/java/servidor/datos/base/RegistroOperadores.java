/*
 * Holds one operator's record. cargar fills it from the first nine columns of a query row in a
 * fixed order. The setters turn null or empty text into a single space, and an empty centre into
 * the configured centre code. registroSBuff writes the same nine fields back out as one
 * '|'-separated line. setCapacidad is a second way to fill capacity: it decodes a flagged list
 * into both Capacidad and Favoritas.
 */
package servidor.datos.base;

import java.sql.ResultSet;
import java.sql.SQLException;

import servidor.Configuracion;
import servidor.utiles.Global;

/**
 * Estado e información acerca de un operador
 */
public class RegistroOperadores implements MemRegistro {

    private int Id=0;
    /**
     * Text fields start as a single space, the same value the setters store for missing input, so
     * each slot of the '|' record has some text.
     */
    private String Codigo=" ";
    private String Nombre=" ";
    private String Capacidad=" ";	// sin tipo
    private boolean Activo=false;
    private String Favoritas=" ";
    private String Suplencias=" ";
    private String FavEstadisticas=" ";	// sin tipo
    private String Centro=" ";

    /**
     * Column order here must match registroSBuff. On SQLException the fields set before the
     * failing column keep their new values, and the rest keep their old ones.
     */
    public void cargar(ResultSet rs) {
        try {
            setId(rs.getInt(1));
            setCodigo(rs.getString(2));
            setNombre(rs.getString(3));
            setCapacidadSinTipo(rs.getString(4));	// sin tipo
            setActivo(rs.getBoolean(5));
            setFavoritas(rs.getString(6));
            setSuplencias(rs.getString(7));
            setFavEstadisticas(rs.getString(8));	// sin tipo
            setCentro(rs.getString(9));
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public String registro() {
        return registroSBuff().toString();
    }

	/**
	 * Field order matches cargar, and the last field has no trailing '|', so nine fields give
	 * eight separators.
	 */
	public StringBuilder registroSBuff() {
		StringBuilder buf = new StringBuilder(200);

        buf.append(Id).append('|');
        buf.append(Codigo).append('|');
        buf.append(Nombre).append('|');
        buf.append(Capacidad).append('|');
        buf.append(Global.btos(Activo)).append('|');
        buf.append(Favoritas).append('|');
        buf.append(Suplencias).append('|');
		buf.append(FavEstadisticas).append('|');
		buf.append(Centro);

        return buf;
    }

	public String toString() {
		return "";
	}


    public int getId() {
        return Id;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String Codigo) {
        if(Codigo == null || Codigo.equals("")) this.Codigo = " ";
        else this.Codigo = Codigo;
    }

    public String getNombre() {
        return Nombre;
    }

    /**
     * Names longer than 35 characters are cut to their first 35.
     */
    public void setNombre(String Nombre) {
        if(Nombre == null || Nombre.equals(""))
            this.Nombre = " ";
        else
            this.Nombre = (Nombre.length()>35)? Nombre.substring(0,35) : Nombre;
    }

    public String getCapacidad() {
        return Capacidad;
    }

    /**
     * Each '-'-separated piece ends in four flag characters and the text before them is the key:
     * the first flag marks capacity, the last marks favourite. For example "AB1001-CD0001" gives
     * Capacidad "AB" and Favoritas "AB-CD". Unlike setCapacidadSinTipo, this also overwrites
     * Favoritas.
     */
    public void setCapacidad(String capacidad) {
        if(capacidad == null || capacidad.equals("")) this.Capacidad = " ";
        else {	// separa la capacidad de las favoritas
            String sCapacidad = "";
            String sFavorita = "";
            String o[] = Global.split(capacidad,'-');
            for(String s : o) {
                int largo = s.length();
                String clave = s.substring(0,largo-4);
                if(s.charAt(largo-4)=='1') sCapacidad += clave+"-";
                if(s.charAt(largo-1)=='1') sFavorita += clave+"-";
            }
            // The trailing '-' left by the loop is dropped, and when no key is selected the field
            // becomes a single space.
            if(sCapacidad.length()==0) sCapacidad=" ";
            else sCapacidad = sCapacidad.substring(0, sCapacidad.length()-1);
            this.Capacidad = sCapacidad;
            if(sFavorita.length()==0) sFavorita=" ";
            else sFavorita = sFavorita.substring(0, sFavorita.length()-1);
            this.Favoritas = sFavorita;
        }
    }

	public String getFavoritas() {
		return(Favoritas);
	}

	public String getSuplencias() {
		return(Suplencias);
	}

	/**
	 * Stores the list as received, without decoding flags; this is the one cargar uses.
	 */
	public void setCapacidadSinTipo(String capacidad) {
		if(capacidad == null || capacidad.equals("")) this.Capacidad = " ";
		else Capacidad = capacidad;
	}

	public void setFavoritas(String favoritas) {
		if(favoritas == null || favoritas.equals("")) this.Favoritas = " ";
		else Favoritas = favoritas;
	}

	public void setSuplencias(String suplencias) {
		if(suplencias == null || suplencias.equals("")) this.Suplencias = " ";
		else Suplencias = suplencias;
	}

	public void setFavEstadisticas(String favoritas) {
		if(favoritas == null || favoritas.equals("")) this.FavEstadisticas = " ";
		else FavEstadisticas = favoritas;
	}

	public String getFavEstadisticas() {
		return(FavEstadisticas);
	}

    public boolean isActivo() {
        return Activo;
    }

    public void setActivo(boolean Activo) {
        this.Activo = Activo;
    }

    public String getCentro() {
        return Centro;
    }

    /**
     * A null, empty or single-space centre falls back to the centre code from the server
     * configuration.
     */
    public void setCentro(String centro) {
        if(centro==null || centro.equals("") || centro.equals(" "))
            centro=Configuracion.getConfiguracion().codigoCentro;
        Centro = centro;
    }
}
