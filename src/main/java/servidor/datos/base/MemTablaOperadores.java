/*
 * Keeps the rows of the operadores table in memory and writes every change through to the
 * database. cargar loads the rows through the parent and then prepares the update, insert and
 * delete statements, so any write needs a prior load. Insert and delete keep the in-memory list in
 * step with the table. Update touches only the database row that matches the record's Id.
 * calcularUltimoNumero derives the next Id from the last row in the list.
 */
package servidor.datos.base;

import servidor.datos.BaseDatos;

/** Contenido en memoria de la tabla __Operadores__.
 *  Funcionalidades especificas:
 *  <ul>
 *  <li> Ninguna mas alla de las MemTabla.
 *  </ul>
 */

public class MemTablaOperadores extends MemTabla
{
   
    /**
     * The statements are prepared only after the parent has loaded the rows, and the write methods
     * below use them.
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
        // The database table is emptied first and the memory list is cleared after it, so if that
        // call throws, the rows remain in memory.
        BaseDatos.bd().borrarTabla("Operadores");
        filas.clear();
    }
    
    public void preparaStmt()
    {
        // Update and insert name the same eight columns in the same order, so indexes 1 to 8 bind
        // identically in both. Update adds Id as the ninth placeholder, for the WHERE clause.
        updateStmt = new SentenciaSQL("UPDATE operadores SET "+
            "codigo=?, Nombre=?, Capacidad=?, Activo=? , "+
            "Favoritas=?, Suplencias=?, FavEstadisticas=?, "+
            "Centro=? WHERE Id=?");
        insertStmt = new SentenciaSQL("INSERT INTO operadores "+
            "(codigo, Nombre, Capacidad, Activo, "+
            "Favoritas, Suplencias, FavEstadisticas, "+
            "Centro) values (?,?,?,?,?,?,?,?)");
        deleteStmt = new SentenciaSQL("DELETE FROM operadores "+
            "WHERE Id=?");
    }

    public void update(MemRegistro reg)
    {
        RegistroOperadores r = (RegistroOperadores) reg;
        updateStmt.setString(1,r.getCodigo());
        updateStmt.setString(2,r.getNombre());
        // Capacidad is bound as text, like every other field except Activo and Id.
        updateStmt.setString(3,r.getCapacidad());
        updateStmt.setBoolean(4,r.isActivo());
        updateStmt.setString(5,r.getFavoritas());
        updateStmt.setString(6,r.getSuplencias());
        updateStmt.setString(7,r.getFavEstadisticas());
        updateStmt.setString(8,r.getCentro());
        updateStmt.setInt(9,r.getId());
             
        updateStmt.executeUpdate();        
    }


    public void insert(MemRegistro reg)
    {
        RegistroOperadores r = (RegistroOperadores) reg;
        insertStmt.setString(1,r.getCodigo());
        insertStmt.setString(2,r.getNombre());
        insertStmt.setString(3,r.getCapacidad());
        insertStmt.setBoolean(4,r.isActivo());
        insertStmt.setString(5,r.getFavoritas());
        insertStmt.setString(6,r.getSuplencias());
        insertStmt.setString(7,r.getFavEstadisticas());
        insertStmt.setString(8,r.getCentro());
        insertStmt.executeUpdate();
        // The generated key is available only after executeUpdate, so this assignment has to come
        // after it.
        r.setId(autoNumericoObtenido());
        filas.add(reg);
    }

    public void delete(MemRegistro reg)
    {
        RegistroOperadores r = (RegistroOperadores) reg;
        // The row is removed from memory before the database delete runs, so if the delete fails
        // the list and the table disagree.
        filas.remove(reg);
        deleteStmt.setInt(1,r.getId());
        deleteStmt.executeUpdate();
        
    }

    public MemRegistro nuevoRegistro() { return new RegistroOperadores(); }

    public RegistroOperadores registro(int n) { return (RegistroOperadores) filas.get(n); }
    
    int calcularUltimoNumero()
    {
        // With an empty list, the seed is pre-incremented, so 0 becomes 1. Otherwise the next
        // value is the last row's Id plus one, so 12 gives 13, even if an earlier row holds a
        // larger Id.
        if (filas.size() < 1) return ++semillaAutoIncremento;
        RegistroOperadores reg = (RegistroOperadores) filas.get(filas.size() - 1);
        return reg.getId()+1;
    }
}
