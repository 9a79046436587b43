/*
 * Keeps the rows of the huecos table in memory, each holding a time, a queue and a shift, and
 * mirrors changes to the database. cargar loads the rows through the parent and then builds the
 * statements that update, insert and delete need. An insert can optionally skip memory. buscarId
 * looks up a loaded row by its Id.
 */
package servidor.datos.base;

import servidor.datos.BaseDatos;

/** Contenido en memoria de la tabla __Huecos__.
 *  Funcionalidades especificas:
 *  <ul>
 *  <li> Metodo __buscarId__
 *  </ul>
 */

public class MemTablaHuecos extends MemTabla
{    
    /**
     * The statements are created here after loading, so the write methods only work after this
     * call.
     */
    public int cargar(String where)
    {
        int i = super.cargar(where);
        preparaStmt();
        return i;
    }
        
    public int recargar()
    {
        return super.recargar();
    }
    
    public void borrarTabla()
    {
        BaseDatos.bd().borrarTabla("Huecos");
        filas.clear();
    }
    
    public void preparaStmt()
    {
        updateStmt = new SentenciaSQL("UPDATE huecos "+
            "SET HoraCita=?, Cola=? , Turno=? WHERE Id=? ");
        insertStmt = new SentenciaSQL("INSERT INTO huecos "+
            "(HoraCita, Cola, Turno) values(?,?,?)");
        deleteStmt = new SentenciaSQL("DELETE FROM huecos WHERE Id=?");
    }

    public void update(MemRegistro reg)
    {
        RegistroHuecos r = (RegistroHuecos) reg;
        updateStmt.setTimestamp(1,r.getHoraCita());
        updateStmt.setString(2,r.getCola());
        updateStmt.setString(3,r.getTurno());
        updateStmt.setInt(4,r.getId());
        updateStmt.executeUpdate();
    }

    /**
     * The one-argument form always takes the memory path, so the row gets an Id and joins the
     * list.
     */
    public void insert(MemRegistro reg) { insert(reg,true); }

    public void insert(MemRegistro reg, boolean aMemoria)
    {
        RegistroHuecos r = (RegistroHuecos) reg;
        insertStmt.setTimestamp(1,r.getHoraCita());
        insertStmt.setString(2,r.getCola());
        insertStmt.setString(3,r.getTurno());
        insertStmt.executeUpdate();
        // When aMemoria is false, the row is written to the database only. It gets no Id and is
        // not added to the list, so buscarId cannot find it.
        if (aMemoria)
        {
            r.setId(autoNumericoObtenido());
            filas.add(reg);
        }
    }

    public void delete(MemRegistro reg)
    {
        RegistroHuecos r = (RegistroHuecos) reg;
        // Memory is updated before the database, so a failed delete still leaves the row out of
        // the list.
        filas.remove(reg);
        deleteStmt.setInt(1,r.getId());
        deleteStmt.executeUpdate();
    }

    public MemRegistro nuevoRegistro() { return new RegistroHuecos(); }

    public RegistroHuecos registro(int n) { return (RegistroHuecos) filas.get(n); }

    /**
     * A linear scan that returns the first row whose Id matches, or null when none does, which
     * includes an empty table.
     */
    public RegistroHuecos buscarId(int Id)
    {
        for (MemRegistro fila : filas)
        {
            RegistroHuecos reg = (RegistroHuecos) fila;
            if (reg.getId() == Id)
            {
                return reg;
            }
        }
        return null;
    }

    int calcularUltimoNumero()
    {
        // An empty list pre-increments the seed. Otherwise the result is the last row's Id plus
        // one, so a last Id of 7 gives 8.
        if (filas.size() < 1) return ++semillaAutoIncremento;
        RegistroHuecos reg = (RegistroHuecos) filas.get(filas.size() - 1);
        return reg.getId()+1;
    }
}
