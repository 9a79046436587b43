/*
 * Exception that carries the Mensaje that failed, with its text in the description.
 */
package servidor.utiles;

import servidor.comunicaciones.Mensaje;

public class MensajeException extends Exception
{
	public Mensaje msj;
	
	public MensajeException(Mensaje msj)
	{
		super("Error en mensaje " + msj.mensaje());
		this.msj = msj;
	}
	
}
