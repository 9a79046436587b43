/*
 * LanzadorCliente loads implementers from a JAR, then calls lanzaCliente and estasEmpotrado.
 */
package cliente;

public interface ILanzable {

    public void lanzaCliente();
    
    public void estasEmpotrado();
}
