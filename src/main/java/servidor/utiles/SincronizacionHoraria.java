/*
 * Holds a millisecond offset that stays zero, since the constructor and sincronizar change
 * nothing.
 */
package servidor.utiles;

public class SincronizacionHoraria{
    public long milisegundosDiferencia=0;

    public SincronizacionHoraria(int segundosMargen) {
    }

    public void sincronizar(){
        
    }

}
