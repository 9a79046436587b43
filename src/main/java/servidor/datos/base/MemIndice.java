package servidor.datos.base;

/**
 * Esta interfaz la pueden implementar aquellas clases de tablas en memoria para las que sea conveniente mantener algún índice
 * para acelerar algún tipo de búsquedas.
 * Notas:<br>
 * El índice está mantenido sobre la base de las filas que contienen los objetos de la tabla. Por tanto los cambios en
 * el contenido del registro son automáticos (salvo en la clave de ordenación, en cuyo caso habría que reconstruir el índice).
 * En las inserciones y borrados para que el índice se reconstruya completamente debe ejecutarse actualizar
 */
public interface MemIndice {
	/**
	 * Must be called after insertions or deletions, or after changing the sort key, to rebuild the
	 * index.
	 */
	public void actualizar();
}
