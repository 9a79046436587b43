package servidor.utiles;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Tells whether another running instance already holds a name. The first instance to ask holds it,
 * through a lock on a file in the temporary folder, for as long as its process lives.
 */
public class InstanciaUnica {

	/** The lock this process holds; never released, so it lasts as long as the process. */
	private static FileLock bloqueo;

	private final String nombre;

	public InstanciaUnica(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * @return true if another running instance holds the name; false if this process holds it now.
	 */
	public boolean isAppActive() {
		try {
			// The lock is static, so once this process holds it, later calls return false without
			// touching the file. If another process holds it, bloqueo stays null and every call
			// tries again.
			if (bloqueo == null) {
				File fichero = new File(System.getProperty("java.io.tmpdir"), nombre + ".lock");
				bloqueo = new RandomAccessFile(fichero, "rw").getChannel().tryLock();
			}
			return bloqueo == null;
		} catch (Exception exc) {
			// Any error is reported as another instance being active.
			return true;
		}
	}
}
