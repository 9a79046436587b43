package servidor.clientes;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Capacidades que un administrador cambió mientras el operador no estaba conectado;
 * se aplican en su próxima conexión. Las suplencias no se guardan.
 */
public class OperadoresDesconectados {

	private final Map<String, String> capacidades = new LinkedHashMap<>();

	public void add(String codigo, String caps) {
		// Keys are uppercased so that lookups ignore case. A second add for the same code replaces
		// the first, and insertion order is kept for sending.
		capacidades.put(codigo.toUpperCase(), caps);
	}

	public boolean contiene(String codigo) {
		return capacidades.containsKey(codigo.toUpperCase());
	}

	public String getCapacidades(String codigo) {
		return capacidades.get(codigo.toUpperCase());
	}

	public void eliminar(String codigo) {
		capacidades.remove(codigo.toUpperCase());
	}

	public void enviarCapacidades(Administrador adm) {
		for (Map.Entry<String, String> e : capacidades.entrySet()) {
			// Suplencias are not stored here, so a single space is sent in their place.
			adm.enviaMensaje(Administrador.MSG_CAMBIO_CAPACIDAD, e.getKey(), e.getValue(), " ");
		}
	}
}
