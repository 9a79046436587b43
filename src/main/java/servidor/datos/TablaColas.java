package servidor.datos;

import servidor.Configuracion;
import servidor.comunicaciones.GestorColas;
import servidor.datos.base.MemRegistro;
import servidor.datos.base.MemTablaColas;
import servidor.datos.base.RegistroColas;

/**
 * Tabla de colas, con sus búsquedas por código de cola
 */
public class TablaColas extends MemTablaColas {

	/**
	 * @return la cola con ese código, activa o no; null si no existe
	 */
	public RegistroColas buscarCola(String cola) {
		if (cola == null) return null;
		for (MemRegistro mr : filas) {
			RegistroColas reg = (RegistroColas) mr;
			// Both codes are trimmed and compared without regard to case. The first matching row
			// wins.
			if (reg.getCola().trim().equalsIgnoreCase(cola.trim())) return reg;
		}
		return null;
	}

	/**
	 * This returns any active queue with that code, whichever it is.
	 */
	public RegistroColas buscarColaCeroActiva(String cola) {
		RegistroColas reg = buscarCola(cola);
		return (reg != null && reg.isActiva()) ? reg : null;
	}

	public String getSalaEspera(String cola) {
		RegistroColas reg = buscarCola(cola);
		// An unknown queue gives sala "0".
		return reg == null ? "0" : reg.getIdSala();
	}

	/**
	 * @return el retraso de la sala de espera de la cola, en milisegundos
	 */
	public int getTiemposRetraso(String cola) {
		RegistroColas reg = buscarCola(cola);
		// An unknown queue falls back to the configured retrasoTicket.
		return reg == null ? Configuracion.getConfiguracion().retrasoTicket : reg.getTiempoRetrasoMiliseg();
	}

	public String codigoEstadistico(String cola) {
		RegistroColas reg = buscarCola(cola);
		return reg == null ? " " : reg.getCodigoEstadistico();
	}

	public String getDescripcion(String cola) {
		RegistroColas reg = buscarCola(cola);
		return reg == null ? " " : reg.getDescripcion();
	}

	/**
	 * Colas activas y abiertas que alguna mesa conectada puede atender: "cola>descripcion|..."
	 */
	public String listaColasConOperador() {
		StringBuilder sb = new StringBuilder();
		for (MemRegistro mr : filas) {
			RegistroColas reg = (RegistroColas) mr;
			if (!reg.isActiva() || reg.isCerrada()) continue;
			// Queues that only non-operative mesas could take are left out.
			if (GestorColas.getGestor().operadores.contarOperadoresAptos(reg.getCola()) == 0) continue;
			if (sb.length() > 0) sb.append('|');
			sb.append(reg.getCola()).append('>').append(reg.getDescripcion());
		}
		return sb.toString();
	}

	/**
	 * @return la cola cambiada; null si no existe
	 */
	public RegistroColas cambiarEstado(String codCola, boolean cerrada) {
		RegistroColas reg = buscarCola(codCola);
		if (reg != null) {
			reg.setCerrada(cerrada);
			update(reg);
		}
		return reg;
	}

	/**
	 * @return la cola cambiada; null si no existe o el valor no es un número
	 */
	public RegistroColas cambiarUmbralSustituciones(String codCola, String nuevoValor) {
		RegistroColas reg = buscarCola(codCola);
		if (reg == null) return null;
		try {
			// A non-numeric value returns null and leaves the row unchanged, without calling
			// update.
			reg.setUmbralSuplencia(Integer.parseInt(nuevoValor.trim()));
		} catch (NumberFormatException exc) {
			return null;
		}
		update(reg);
		return reg;
	}

	public void reabrirColasCerradas() {
		for (MemRegistro mr : filas) {
			RegistroColas reg = (RegistroColas) mr;
			if (reg.isCerrada()) {
				reg.setCerrada(false);
				update(reg);
			}
		}
	}

	/**
	 * La cola de autoenvío solo la llena el servidor: se cierra a los gestores si quedó abierta
	 */
	public void cerrarColaAutoenvio() {
		Configuracion conf = Configuracion.getConfiguracion();
		// This does nothing unless modoColaCero is on.
		if (!conf.modoColaCero) return;
		RegistroColas reg = buscarCola(conf.colaCero);
		if (reg != null && !reg.isCerrada()) {
			reg.setCerrada(true);
			update(reg);
		}
	}

	public void listar() {
		if (filas.isEmpty()) {
			System.out.println(" ** No hay Colas");
			return;
		}
		System.out.println(" ** Colas : ");
		for (MemRegistro mr : filas) {
			System.out.println(mr.toString());
		}
	}
}
