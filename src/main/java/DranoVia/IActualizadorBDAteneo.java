/*
 * Declares one no-argument, no-result operation, comprobarTablas, for implementers.
 */
package DranoVia;

public interface IActualizadorBDAteneo {
    public void comprobarTablas();
}
