package servidor.datos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.datos.base.MemRegistro;
import servidor.datos.base.MemTablaHuecos;
import servidor.datos.base.RegistroHuecos;

/**
 * Huecos libres para citas, y los rangos: una cola (origen) que usa los huecos de otra (destino)
 */
public class TablaHuecos extends MemTablaHuecos {

	/** Origen -> Destino */
	private final Map<String, String> rangos = new LinkedHashMap<>();

	public void cargarTablaRangoHuecos() {
		try {
			rangos.clear();
			Statement stmt = BaseDatos.bd().conexion.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT Origen, Destino FROM RangoHuecos");
			while (rs.next()) {
				// Origin and destination are stored trimmed and uppercased. On any failure a
				// warning is logged, and rangos keeps whatever rows were read before it.
				rangos.put(rs.getString(1).trim().toUpperCase(), rs.getString(2).trim().toUpperCase());
			}
			rs.close();
			stmt.close();
		} catch (Exception exc) {
			ServidorMain.log.log(Level.WARNING, "TablaHuecos.cargarTablaRangoHuecos: {0}", exc.getMessage());
		}
	}

	public boolean rangosTieneContenido() {
		return !rangos.isEmpty();
	}

	/**
	 * @return los rangos: "origen>destino|origen>destino"
	 */
	public String getcadenaRangos() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : rangos.entrySet()) {
			if (sb.length() > 0) sb.append('|');
			sb.append(e.getKey()).append('>').append(e.getValue());
		}
		return sb.toString();
	}

	public void borrarRango() {
		try {
			BaseDatos.bd().SQL("DELETE FROM RangoHuecos");
			// The rangos in memory are cleared only if the delete succeeded.
			rangos.clear();
		} catch (Exception exc) {
			ServidorMain.log.log(Level.WARNING, "TablaHuecos.borrarRango: {0}", exc.getMessage());
		}
	}

	/**
	 * Da de alta o cambia cada rango "origen>destino"
	 */
	public void modificarRangoHuecos(String[] params) {
		try {
			PreparedStatement borrar = BaseDatos.bd().conexion.prepareStatement("DELETE FROM RangoHuecos WHERE Origen=?");
			PreparedStatement insertar = BaseDatos.bd().conexion.prepareStatement("INSERT INTO RangoHuecos (Origen, Destino) values(?,?)");
			for (String param : params) {
				// Entries that are not exactly "origen>destino" are skipped. The origin's row is
				// deleted before the insert, so each origin keeps a single destination.
				String[] par = param.split(">");
				if (par.length != 2) continue;
				String origen = par[0].trim().toUpperCase();
				String destino = par[1].trim().toUpperCase();
				borrar.setString(1, origen);
				borrar.executeUpdate();
				insertar.setString(1, origen);
				insertar.setString(2, destino);
				insertar.executeUpdate();
				rangos.put(origen, destino);
			}
			borrar.close();
			insertar.close();
		} catch (Exception exc) {
			ServidorMain.log.log(Level.WARNING, "TablaHuecos.modificarRangoHuecos: {0}", exc.getMessage());
		}
	}

	/**
	 * @return la cola cuyos huecos usa la cola dada (ella misma si no tiene rango)
	 */
	public String buscarRangoHuecos(String cola) {
		// An origin with no rango returns the cola exactly as it was passed in, untrimmed and in
		// its original case.
		String destino = rangos.get(cola.trim().toUpperCase());
		return destino == null ? cola : destino;
	}

	public String buscarRangoHuecosPorCola(String cola) {
		return buscarRangoHuecos(cola);
	}

	private static boolean mismoMinuto(Timestamp a, Timestamp b) {
		// Compares whole minutes since the epoch. 10:05:00 and 10:05:59 match, but 10:05:59 and
		// 10:06:00 do not.
		return a.getTime() / 60000 == b.getTime() / 60000;
	}

	/**
	 * Ocupa el hueco libre de la cola a esa hora
	 * @return el hueco ocupado; null si no hay
	 */
	public RegistroHuecos horaCitaDisponible(Timestamp hora, String cola) {
		String c = buscarRangoHuecos(cola);
		for (MemRegistro mr : filas) {
			RegistroHuecos reg = (RegistroHuecos) mr;
			// The first hueco in that minute is taken, whatever its turno, and it is removed from
			// the table.
			if (reg.getCola().equalsIgnoreCase(c) && mismoMinuto(reg.getHoraCita(), hora)) {
				delete(reg);
				return reg;
			}
		}
		return null;
	}

	/**
	 * Ocupa el primer hueco libre, desde ahora, de la cola y turno
	 * @return el hueco ocupado; null si no hay
	 */
	public RegistroHuecos dameCitaDisponible(String cola, String turno) {
		String c = buscarRangoHuecos(cola);
		long ahora = System.currentTimeMillis();
		RegistroHuecos elegido = null;
		for (MemRegistro mr : filas) {
			RegistroHuecos reg = (RegistroHuecos) mr;
			// This keeps the earliest hueco of that exact turno that is not already past.
			if (reg.getCola().equalsIgnoreCase(c) && reg.getTurno().equals(turno) && reg.getHoraCita().getTime() >= ahora
					&& (elegido == null || reg.getHoraCita().before(elegido.getHoraCita()))) {
				elegido = reg;
			}
		}
		if (elegido != null) delete(elegido);
		return elegido;
	}

	/**
	 * Ocupa 'numero' huecos de la cola a esa hora (todos con 0 o menos)
	 * @param hora en el formato de Timestamp.toString()
	 * @return "OK", o lo que faltó por ocupar
	 */
	public String ocuparHuecos(String cola, String hora, String numero) {
		String c = buscarRangoHuecos(cola);
		Timestamp t = Timestamp.valueOf(hora);
		int n = Integer.parseInt(numero.trim());
		int ocupados = 0;
		// The loop runs over a copy because delete changes filas.
		for (MemRegistro mr : new ArrayList<>(filas)) {
			RegistroHuecos reg = (RegistroHuecos) mr;
			// A number of zero or less means no limit: every hueco in that minute is taken and the
			// result is "OK". For example, asking for 3 when only 2 exist takes both and reports
			// "2 de 3".
			if (n > 0 && ocupados >= n) break;
			if (reg.getCola().equalsIgnoreCase(c) && mismoMinuto(reg.getHoraCita(), t)) {
				delete(reg);
				ocupados++;
			}
		}
		if (n > 0 && ocupados < n) return "Solo se ocuparon " + ocupados + " de " + n + " huecos de " + c + " a las " + hora;
		return "OK";
	}

	/**
	 * Crea, sin grabarlos, 'numero' huecos por cada tramo de 'duracion' minutos desde t1 hasta t2
	 */
	public ArrayList<RegistroHuecos> generarHuecos(String cola, String turno, Timestamp t1, Timestamp t2, int duracion, int numero) {
		ArrayList<RegistroHuecos> al = new ArrayList<>();
		for (Timestamp t : tramos(t1, t2, duracion)) {
			for (int i = 0; i < numero; i++) {
				// Each tramo gets numero huecos. For example, 3 tramos with numero 2 give 6
				// huecos.
				al.addAll(generarUnHueco(cola, turno, t));
			}
		}
		return al;
	}

	/**
	 * Huecos a ocupar: {cola, hora, cuántos} por cada tramo desde t1 hasta t2
	 */
	public ArrayList<String[]> generarAntiHuecos(String cola, String turno, Timestamp t1, Timestamp t2, int duracion, int numero) {
		ArrayList<String[]> al = new ArrayList<>();
		for (Timestamp t : tramos(t1, t2, duracion)) {
			// The count is stored negated. ocuparHuecos treats zero or less as every hueco in that
			// minute.
			al.add(new String[]{cola, t.toString(), String.valueOf(-numero)});
		}
		return al;
	}

	private static ArrayList<Timestamp> tramos(Timestamp t1, Timestamp t2, int duracion) {
		ArrayList<Timestamp> al = new ArrayList<>();
		// A duration below 1 is treated as one minute. t2 itself is excluded. For example, 09:00
		// to 10:00 by 20 gives 09:00, 09:20 and 09:40.
		long paso = Math.max(duracion, 1) * 60000L;
		for (long t = t1.getTime(); t < t2.getTime(); t += paso) {
			al.add(new Timestamp(t));
		}
		return al;
	}

	public ArrayList<RegistroHuecos> generarUnHueco(String cola, String turno, Timestamp hora) {
		ArrayList<RegistroHuecos> al = new ArrayList<>();
		RegistroHuecos reg = (RegistroHuecos) nuevoRegistro();
		reg.setCola(cola);
		reg.setTurno(turno);
		reg.setHoraCita(hora);
		al.add(reg);
		return al;
	}

	/**
	 * @return cuántos huecos hay a cada hora: "HH:mm>n|HH:mm>n"
	 */
	public String mapaHuecos(ArrayList<RegistroHuecos> huecos) {
		// Counts are kept per exact timestamp in time order, so two times with different seconds
		// in the same minute show up as two entries with the same HH:mm.
		TreeMap<Timestamp, Integer> cuenta = new TreeMap<>();
		for (RegistroHuecos reg : huecos) {
			cuenta.merge(reg.getHoraCita(), 1, Integer::sum);
		}
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Timestamp, Integer> e : cuenta.entrySet()) {
			if (sb.length() > 0) sb.append('|');
			sb.append(hm.format(e.getKey())).append('>').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * @return el mapa de los huecos libres de la cola y turno; null si no hay
	 */
	public String mapaHuecos(String cola, String turno) {
		String c = buscarRangoHuecos(cola);
		ArrayList<RegistroHuecos> libres = new ArrayList<>();
		for (MemRegistro mr : filas) {
			RegistroHuecos reg = (RegistroHuecos) mr;
			if (reg.getCola().equalsIgnoreCase(c) && reg.getTurno().equals(turno)) libres.add(reg);
		}
		// Returns null, not an empty string, when there are no huecos.
		return libres.isEmpty() ? null : mapaHuecos(libres);
	}

	public void incorporarHuecos(ArrayList<RegistroHuecos> huecos) {
		for (RegistroHuecos reg : huecos) {
			insert(reg);
		}
	}

	/**
	 * Borra los huecos cuya hora ya ha pasado
	 */
	public void borarCaducados() {
		long ahora = System.currentTimeMillis();
		// The loop runs over a copy because delete changes filas.
		for (MemRegistro mr : new ArrayList<>(filas)) {
			RegistroHuecos reg = (RegistroHuecos) mr;
			if (reg.getHoraCita().getTime() < ahora) delete(reg);
		}
	}
}
