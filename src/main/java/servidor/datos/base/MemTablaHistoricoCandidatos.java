package servidor.datos.base;

/** Contenido en memoria del historico de candidatos.
 *  Funcionalidades especificas:
 *  <ul>
 *  <li> Solo lectura: no escribe en la Base de Datos.
 *  </ul>
 */

public class MemTablaHistoricoCandidatos extends MemTabla
{

    /**
     * Read only table: update, insert and delete leave both memory and the database unchanged.
     */
    public void update(MemRegistro reg) { }

    public void insert(MemRegistro reg) { }

    public void delete(MemRegistro reg) { }

    /**
     * No statements are prepared because nothing is ever written.
     */
    public void preparaStmt() { }

    public MemRegistro nuevoRegistro() { return new RegistroCandidatos(); }
    
    public void borrarTabla()
    {
    }

    /**
     * Always 0, since this table never generates Ids.
     */
    int calcularUltimoNumero() { return 0; }

}
