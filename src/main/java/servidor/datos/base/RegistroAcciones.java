package servidor.datos.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Esta clase es el contenedor de la tabla __Acciones__ de la Base de Datos.
 * Implementada para permitir un acceso a Datos mas sencillo desde la logica del
 * negocio
 */
public class RegistroAcciones implements MemRegistro
{

    /**
     * Every String field is kept non-null: its setter stores a single space in place of null or
     * "". The Timestamps have no such rule and can stay null.
     */
    private int Id;
    private String Puesto;
    private String Codigo;
    private String Turno;
    private int TiempoLibre;
    private int TiempoOcupado;
    private int TiempoDescanso;
    private Timestamp HoraUltimoMovimiento;
    private Timestamp FechaConexion;
    private String Centro;
    private int Citas;
    private int CitaMultiple;
    private String Estado;
    private String Cola;

    /**
     * Strings start as a single space to match what the setters store for empty input. The
     * Timestamps are left null.
     */
    public RegistroAcciones()
    {
        Id = 0;
        Puesto = " ";
        Codigo = " ";
        Turno = " ";
        TiempoLibre = 0;
        TiempoOcupado = 0;
        TiempoDescanso = 0;
        Centro = " ";
        Citas = 0;
        CitaMultiple = 0;
        Estado = " ";
        Cola = " ";
    }

    /**
     * Reads columns by position 1 to 14, so the query must return them in this field order. On an
     * SQLException the trace is printed and any fields not yet read keep their earlier values.
     */
    public void cargar(ResultSet rs)
    {
        try
        {
            // Going through the setters makes a null or empty string column become " ".
            setId(rs.getInt(1));
            setPuesto(rs.getString(2));
            setCodigo(rs.getString(3));
            setTurno(rs.getString(4));
            setTiempoLibre(rs.getInt(5));
            setTiempoOcupado(rs.getInt(6));
            setTiempoDescanso(rs.getInt(7));
            setHoraUltimoMovimiento(rs.getTimestamp(8));
            setFechaConexion(rs.getTimestamp(9));
            setCentro(rs.getString(10));
            setCitas(rs.getInt(11));
            setCitaMultiple(rs.getInt(12));
            setEstado(rs.getString(13));
            setCola(rs.getString(14));
        } catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    public String registro()
    {
        return registroSBuff().toString();
    }

    /**
     * Pipe separated in field order, with a trailing '|' after the last field. A null Timestamp
     * appends the text "null". The initial capacity of 200 is only a sizing hint; longer content
     * still grows the buffer.
     */
    public StringBuilder registroSBuff()
    {
        StringBuilder buf= new StringBuilder(200);
        buf.append(Id).append('|');
        buf.append(Puesto).append('|');
        buf.append(Codigo).append('|');
        buf.append(Turno).append('|');
        buf.append(TiempoLibre).append('|');
        buf.append(TiempoOcupado).append('|');
        buf.append(TiempoDescanso).append('|');
        buf.append(HoraUltimoMovimiento).append('|');
        buf.append(FechaConexion).append('|');
        buf.append(Centro).append('|');
        buf.append(Citas).append('|');
        buf.append(CitaMultiple).append('|');
        buf.append(Estado).append('|');
        buf.append(Cola).append('|');
        return buf;
    }

    /**
     * Returns an empty string rather than the field values; registro() gives the full text form.
     */
    @Override
    public String toString()
    {
        return "";
    }

    /**
     * @return the Id
     */
    public int getId()
    {
        return Id;
    }

    /**
     * @param Id the Id to set
     */
    public void setId(int Id)
    {
        this.Id = Id;
    }

    /**
     * @return the Puesto
     */
    public String getPuesto()
    {
        return Puesto;
    }

    /**
     * @param Puesto the Puesto to set
     */
    public void setPuesto(String Puesto)
    {
        // Null and "" are both stored as " ", so getPuesto never returns null or an empty string.
        if (Puesto == null || Puesto.equals("")) this.Puesto = " ";
        else this.Puesto = Puesto;
    }

    /**
     * @return the Codigo
     */
    public String getCodigo()
    {
        return Codigo;
    }

    /**
     * @param Codigo the Codigo to set
     */
    public void setCodigo(String Codigo)
    {
        if (Codigo == null || Codigo.equals("")) this.Codigo = " ";
        else this.Codigo = Codigo;
    }

    /**
     * @return the Turno
     */
    public String getTurno()
    {
        return Turno;
    }

    /**
     * @param Turno the Turno to set
     */
    public void setTurno(String Turno)
    {
        if (Turno == null || Turno.equals("")) this.Turno = " ";
        else this.Turno = Turno;
    }

    /**
     * @return the TiempoLibre
     */
    public int getTiempoLibre()
    {
        return TiempoLibre;
    }

    /**
     * @param TiempoLibre the TiempoLibre to set
     */
    public void setTiempoLibre(int TiempoLibre)
    {
        this.TiempoLibre = TiempoLibre;
    }

    /**
     * @return the TiempoOcupado
     */
    public int getTiempoOcupado()
    {
        return TiempoOcupado;
    }

    /**
     * @param TiempoOcupado the TiempoOcupado to set
     */
    public void setTiempoOcupado(int TiempoOcupado)
    {
        this.TiempoOcupado = TiempoOcupado;
    }

    /**
     * @return the TiempoDescanso
     */
    public int getTiempoDescanso()
    {
        return TiempoDescanso;
    }

    /**
     * @param TiempoDescanso the TiempoDescanso to set
     */
    public void setTiempoDescanso(int TiempoDescanso)
    {
        this.TiempoDescanso = TiempoDescanso;
    }

    /**
     * @return the HoraUltimoMovimiento
     */
    public Timestamp getHoraUltimoMovimiento()
    {
        return HoraUltimoMovimiento;
    }

    /**
     * @param HoraUltimoMovimiento the HoraUltimoMovimiento to set
     */
    public void setHoraUltimoMovimiento(Timestamp HoraUltimoMovimiento)
    {
        // Stored as given, null included; registroSBuff then prints it as "null".
        this.HoraUltimoMovimiento = HoraUltimoMovimiento;
    }

    /**
     * @return the FechaConexion
     */
    public Timestamp getFechaConexion()
    {
        return FechaConexion;
    }

    /**
     * @param FechaConexion the FechaConexion to set
     */
    public void setFechaConexion(Timestamp FechaConexion)
    {
        this.FechaConexion = FechaConexion;
    }

    /**
     * @return the Centro
     */
    public String getCentro()
    {
        return Centro;
    }

    /**
     * @param Centro the Centro to set
     */
    public void setCentro(String Centro)
    {
        // Like the other string fields, an empty value is stored as " ".
        if (Centro == null || Centro.equals("")) this.Centro = " ";
        else this.Centro = Centro;
    }

    /**
     * @return the Citas
     */
    public int getCitas()
    {
        return Citas;
    }

    /**
     * @param Citas the Citas to set
     */
    public void setCitas(int Citas)
    {
        this.Citas = Citas;
    }

    /**
     * @return the CitaMultiple
     */
    public int getCitaMultiple()
    {
        return CitaMultiple;
    }

    /**
     * @param CitaMultiple the CitaMultiple to set
     */
    public void setCitaMultiple(int CitaMultiple)
    {
        this.CitaMultiple = CitaMultiple;
    }

    /**
     * @return the Estado
     */
    public String getEstado()
    {
        return Estado;
    }

    /**
     * @param Estado the Estado to set
     */
    public void setEstado(String Estado)
    {
        if (Estado == null || Estado.equals("")) this.Estado = " ";
        else this.Estado = Estado;
    }

    /**
     * @return the Cola
     */
    public String getCola()
    {
        return Cola;
    }

    /**
     * @param Cola the Cola to set
     */
    public void setCola(String Cola)
    {
        if (Cola == null || Cola.equals("")) this.Cola = " ";
        else this.Cola = Cola;
    }
}
