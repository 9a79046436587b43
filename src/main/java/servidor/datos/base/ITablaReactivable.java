package servidor.datos.base;

/**
 * Tablas en memoria que graban sus cambios en la base de datos
 * @see {@link MemTablaCandidatos}
 */
public interface ITablaReactivable {
	/**
	 * Crea los objetos {@link SentenciaSQL} precompilados para simplificar la grabación de los registros
	 */
	public void preparaStmt();
}
