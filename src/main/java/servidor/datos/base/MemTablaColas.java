/*
 * Keeps the rows of the colas table in memory and mirrors each change to the database through
 * three parameterized statements. cargar loads the rows through the parent and then builds the
 * statements, so update, insert and delete can run only after a load. Inserts and deletes change
 * both the database and the in-memory row list. Updates write only the database row that matches
 * the record's Id.
 */
package servidor.datos.base;

import servidor.datos.BaseDatos;

/** Contenido en memoria de la tabla __Colas__.
 *  Funcionalidades especificas:
 *  <ul>
 *  <li> Ninguna mas alla de las MemTabla.
 *  </ul>
 */

public class MemTablaColas extends MemTabla
{

    /**
     * The statements are built after the rows are loaded, and update, insert and delete all rely
     * on them.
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
        BaseDatos.bd().borrarTabla("Colas");
        filas.clear();
    }
    
    public void preparaStmt()
    {
        // The column sets of update and insert differ. Update writes Cerrada and UmbralSuplencia
        // but not CodigoEstadistico, and insert does the reverse, so insert never sends a record's
        // Cerrada or UmbralSuplencia.
        updateStmt = new SentenciaSQL("UPDATE colas "+
            "SET Cola=?, Descripcion=?, Bonificacion=?, Numero=?, Activa=?, "+
            "Cerrada=? , UmbralSuplencia=?, TiempoMedio=? WHERE Id=? ");
        insertStmt = new SentenciaSQL("INSERT INTO colas "+
            "(Cola,Descripcion,Bonificacion,Numero,Activa,"+
            "CodigoEstadistico,TiempoMedio) "+
            "values(?,?,?,?,?,?,?)");
        deleteStmt = new SentenciaSQL("DELETE FROM colas WHERE Id=?");
    }

    public void update(MemRegistro reg)
    {
        RegistroColas r = (RegistroColas) reg;
        updateStmt.setString(1,r.getCola());
        updateStmt.setString(2,r.getDescripcion());
        updateStmt.setInt(3,r.getBonificacion());
        updateStmt.setInt(4,r.getNumero());
        updateStmt.setBoolean(5,r.isActiva());
        updateStmt.setBoolean(6,r.isCerrada());
        updateStmt.setInt(7,r.getUmbralSuplencia());
        updateStmt.setInt(8,r.getTiempoMedio());
        // Id is bound last because it fills the ninth placeholder, the one in the WHERE clause.
        updateStmt.setInt(9,r.getId());
        updateStmt.executeUpdate();
    }

    /**
     * The record joins memory after the database insert, carrying the Id taken from the generated
     * key, or from the last row in memory when the key cannot be had.
     */
    public void insert(MemRegistro reg)
    {
        RegistroColas r = (RegistroColas) reg;
        insertStmt.setString(1,r.getCola());
        insertStmt.setString(2,r.getDescripcion());
        insertStmt.setInt(3,r.getBonificacion());
        insertStmt.setInt(4,r.getNumero());
        insertStmt.setBoolean(5,r.isActiva());
        insertStmt.setString(6,r.getCodigoEstadistico());
        insertStmt.setInt(7,r.getTiempoMedio());
        insertStmt.executeUpdate();
        r.setId(autoNumericoObtenido());
        filas.add(reg);
    }

    public void delete(MemRegistro reg)
    {
        RegistroColas r = (RegistroColas) reg;
        // The row leaves memory before the database delete runs, so if that delete fails the row
        // is already gone from memory.
        filas.remove(reg);
        deleteStmt.setInt(1,r.getId());
        deleteStmt.executeUpdate();
    }

    public MemRegistro nuevoRegistro() { return new RegistroColas(); }

    public RegistroColas registro(int n) { return (RegistroColas) filas.get(n); }
    
    int calcularUltimoNumero()
    {
        // With no rows, the seed is pre-incremented, so a seed of 0 becomes 1 and 1 is returned.
        // Otherwise the last row in list order decides the value, so a last Id of 41 yields 42.
        if (filas.size() < 1) return ++semillaAutoIncremento;
        RegistroColas reg = (RegistroColas) filas.get(filas.size() - 1);
        return reg.getId()+1;
    }
}
