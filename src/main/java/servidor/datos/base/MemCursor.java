package servidor.datos.base;

/**
 * Un cursor encapsula las implementaciones de buscar el siguiente dentro 
 * de una tabla mantenida en memoria
 *
 *@see MemTabla
 */
public interface MemCursor {
	/**
	 * Positions the cursor so the following siguiente returns the first record.
	 */
	public void principio();
	public boolean haySiguiente();
	public MemRegistro siguiente();
	public int count();
}
