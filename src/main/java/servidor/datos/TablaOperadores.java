package servidor.datos;

import servidor.datos.base.MemRegistro;
import servidor.datos.base.MemTablaOperadores;
import servidor.datos.base.RegistroOperadores;

/**
 * Tabla de los operadores activos, con sus búsquedas por código
 */
public class TablaOperadores extends MemTablaOperadores {

	/**
	 * @return el operador con ese código; null si no existe
	 */
	public RegistroOperadores buscarCodigo(String codigo) {
		if (codigo == null) return null;
		for (MemRegistro mr : filas) {
			RegistroOperadores reg = (RegistroOperadores) mr;
			// Both codes are trimmed and compared without regard to case. The first matching row
			// wins.
			if (reg.getCodigo().trim().equalsIgnoreCase(codigo.trim())) return reg;
		}
		return null;
	}

	public String buscarNombrePorCodigo(String codigo) {
		RegistroOperadores reg = buscarCodigo(codigo);
		// An unknown code is returned as it was given, in place of a name.
		return reg == null ? codigo : reg.getNombre();
	}

	public void cambiarFavoritasEstadisticas(String codigo, String favEstadisticas) {
		RegistroOperadores reg = buscarCodigo(codigo);
		if (reg == null) return;
		reg.setFavEstadisticas(favEstadisticas);
		update(reg);
	}

	/**
	 * @param capacidades con tipo, como las envía el administrador
	 */
	public void cambiarCapacidad(String codigo, String capacidades, String suplencias) {
		RegistroOperadores reg = buscarCodigo(codigo);
		if (reg == null) return;
		reg.setCapacidad(capacidades);
		reg.setSuplencias(suplencias);
		update(reg);
	}

	/**
	 * @return el nuevo operador; null si no se pudo grabar
	 */
	public RegistroOperadores altaOperador(String codigo, String nombre, String centro) {
		try {
			RegistroOperadores reg = (RegistroOperadores) nuevoRegistro();
			reg.setCodigo(codigo);
			reg.setNombre(nombre);
			reg.setCentro(centro);
			reg.setActivo(true);
			insert(reg);
			return reg;
		} catch (Exception exc) {
			return null;
		}
	}
}
