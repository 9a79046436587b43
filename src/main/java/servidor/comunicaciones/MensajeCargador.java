/*
 * Serves client program files from the "clientes" folder to the loader in three steps. The first
 * request computes an Adler32 checksum and caches it, then replies with the file's modification
 * time. The second replies with size and checksum from that cache. The third streams the raw bytes
 * over the socket. The jar requests pick the file from fichero by the client type in the first
 * parameter, while the zip requests name the file in params[0]. The checksum cache is static and
 * shared by every connection, keyed by file name. The second step depends on the first having
 * filled it, or it answers with a transfer error.
 */
package servidor.comunicaciones;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.zip.Adler32;

import org.quickserver.net.server.ClientHandler;

import servidor.ServidorMain;
import servidor.utiles.Global;

/**
 * Recibe mensajes desde el programa Cargador
 *
 */
public class MensajeCargador extends Mensaje {

    /**
     * Request codes sent by the loader; the jar and zip variants run the same three steps.
     */
    private static final int MENSAJE_ENVIAR_ARCHIVO = 880;
    private static final int MENSAJE_LISTO_PARA_RECIBIR = 881;
    private static final int MENSAJE_COMENZAR_ENVIO = 882;
    private static final int MENSAJE_ENVIAR_ZIP = 883;
    private static final int MENSAJE_LISTO_PARA_RECIBIR_ZIP = 884;
    private static final int MENSAJE_COMENZAR_ENVIO_ZIP = 885;
    private static final int MENSAJE_PEDIR_LISTA_ARCHIVOS = 889;

    /**
     * Reply codes travel the other way, so they may repeat the numeric values of request codes
     * without clashing.
     */
    private static final int COD_ENVIO_VERSION = 880;
    private static final int COD_ENVIO_JAR = 881;
    private static final int COD_ENVIO_ZIP = 882;
    private static final int COD_ENVIO_LISTA = 883;
    private static final int COD_ERROR_TRANSFERENCIA = 889;

    int tipoCliente = 0;
    /**
     * Indexed by tipoCliente; a type outside 0 to 6 throws ArrayIndexOutOfBoundsException, which
     * procesar catches and logs.
     */
    static final String[] fichero = {"", 
        "operador.jar", "gestor.jar", "monitor.jar",
        "administrador.jar", "minigestor.jar", "Autoservicio.jar"};
    /**
     * ConcurrentHashMap because many connections handled at once read and replace entries in this
     * one static cache.
     */
    static Map<String, DatosFichero> datos = new ConcurrentHashMap<>();

    public MensajeCargador(String cadena, ClientHandler handler) {
        super(cadena, handler);
        // Read in the constructor for every message, since the jar requests use it to choose the
        // file.
        tipoCliente = getIntParam(0);
    }

    public void procesar() {
        try {
            switch (codigo) {
                case MENSAJE_ENVIAR_ARCHIVO:
                    calculaCrc();
                    enviaVersionFicheroACliente();
                    break;
                case MENSAJE_LISTO_PARA_RECIBIR:
                    comunicaEnvioFichero();
                    break;
                case MENSAJE_COMENZAR_ENVIO:
                    enviaFichero();
                    break;
                case MENSAJE_ENVIAR_ZIP:
                    calculaCrc(params[0]);
                    enviaVersionFicheroACliente(params[0]);
                    break;
                case MENSAJE_LISTO_PARA_RECIBIR_ZIP:
                    comunicaEnvioFichero(params[0], false);
                    break;
                case MENSAJE_COMENZAR_ENVIO_ZIP:
                    enviaFichero(params[0]);
                    break;
                case MENSAJE_PEDIR_LISTA_ARCHIVOS:
                    enviarListaArchivos(params[0]);
                    break;
            }
        } catch (Exception exc) {
            // Any failure is logged with the message text; the loader gets no reply from here.
            ServidorMain.logException("Error procesando el mensaje de Cargador:\n" + toString(), exc);
        }
    }

    /**
     * Lists zip files whose lowercased name starts with tipo, so tipo must itself be lowercase to
     * match anything.
     */
    void enviarListaArchivos(String tipo) {
        File carpeta = new File("clientes");
        File[] disponibles = carpeta.listFiles((File dir, String name) -> {
            String n = name.toLowerCase();
            return n.startsWith(tipo) &&  n.endsWith(".zip");
        });
        if (disponibles.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (File f:disponibles) {
                sb.append(f.getName()).append('|');
            }
            // Drops the trailing separator: files a.zip and b.zip give "a.zip|b.zip|", which
            // becomes "a.zip|b.zip".
            sb.setLength(sb.length()-1);
            enviarLista(sb.toString());
        }
        else {
            // With no matching files, only the list code is sent, with no text.
            enviarLista(null);
        }
    }

    void enviarLista(String txt) {
        try {
            enviar(COD_ENVIO_LISTA, txt);
        } catch (Exception exc) {
            ServidorMain.logException("Error enviando lista de Zips", exc);
        }
    }

    void enviaVersionFicheroACliente() {
        enviaVersionFicheroACliente(fichero[tipoCliente]);
    }

    void enviaVersionFicheroACliente(String fichero) {
        String version = "";
        try {
            File file = archivoCliente(fichero);
            // The version is the modification time in milliseconds; File.lastModified returns 0
            // for a missing file.
            version = String.valueOf(file.lastModified());
            enviar(COD_ENVIO_VERSION, version);
        } catch (Exception exc) {
            ServidorMain.logException("Error procesando mensaje de Cargador:\n" + toString(), exc);
        }
    }

    /**
     * Kept callable, but the cache now refreshes itself from modification times.
     */
    public static void resetCrc() {
        System.out.println(" ** Este comando ya no es necesario **");
    }

    void calculaCrc() {
        calculaCrc(fichero[tipoCliente]);
    }

    /**
     * Reuses the cached entry when the file's modification time still matches. Otherwise it drops
     * the entry and reads the whole file again in 4096-byte blocks.
     */
    void calculaCrc(String fichero) {
        File file;
        try {
            file = archivoCliente(fichero);
        } catch (IOException exc) {
            ServidorMain.logException("ERROR al calcular CRC de " + fichero, exc);
            // A name outside the clients folder leaves the cache untouched, so a later size
            // request finds no entry.
            return;
        }
        if (datos.containsKey(fichero)) {
            DatosFichero df = datos.get(fichero);
            if (file.lastModified() == df.fecha)
                return;
            else
                datos.remove(fichero);
        }
        try {
            FileInputStream fuente = new FileInputStream(file);
            Adler32 adler = new Adler32();
            byte[] bufer = new byte[4096];
            int leidos;
            long total = 0;
            // The loop ends when read returns -1, and size is counted from the bytes actually
            // read.
            while ((leidos = fuente.read(bufer)) > 0) {
                total += leidos;
                adler.update(bufer, 0, leidos);
            }
            fuente.close();
            DatosFichero df = new DatosFichero();
            df.crc  = adler.getValue();
            df.size = total;
            df.fecha= file.lastModified();
            // Stored only after a full read; if reading fails the old entry is already removed, so
            // the next step reports an error.
            datos.put(fichero,df);
        } catch (Exception exc) {
            ServidorMain.logException("ERROR al calcular CRC de " + fichero, exc);
        }
    }

    void comunicaEnvioFichero() {
        comunicaEnvioFichero(fichero[tipoCliente], true);
    }

    /**
     * Replies "size|crc", for example "10240|305419896". With no cached entry, df is null and the
     * NullPointerException sends COD_ERROR_TRANSFERENCIA instead.
     */
    void comunicaEnvioFichero(String fichero, boolean esJar) {
        try {
            DatosFichero df = datos.get(fichero);
            enviar(esJar ? COD_ENVIO_JAR : COD_ENVIO_ZIP, df.size + "|" + df.crc);
        } catch (Exception exc) {
            System.out.println(exc.getMessage());
            try {
                enviar(COD_ERROR_TRANSFERENCIA, "Envio cancelado");
            } catch(Exception e) {}
            ServidorMain.log.log(Level.WARNING, "Se canceló el envio de {0} a {1}",
                    new Object[]{fichero, handler.getSocket().getInetAddress().toString()});
        }
    }

    void enviaFichero() {
        enviaFichero(fichero[tipoCliente]);
    }

    /**
     * Per-block limit in milliseconds on the time taken by write plus flush.
     */
    int maxRetrasoPorVuelta = 5000; // milisegundos máximos por bloque enviado

    /**
     * Writes raw bytes straight to the socket stream, not as client messages. The counter counts
     * consecutive slow blocks and resets on any fast one. Blocks taking 6 s and 6 s close the
     * connection, while 6 s, 1 s and 6 s do not.
     */
    void enviaFichero(String fichero) {
        FileInputStream fip = null;
        try {
            int retrasos = 0;
            OutputStream os = handler.getOutputStream();

            int leidos;
            byte[] bufer = new byte[4096];
            fip = new FileInputStream(archivoCliente(fichero));
            while(true) {
                Date t1 = new Date();
                leidos = fip.read(bufer);
                if (leidos > 0) {
                    os.write(bufer, 0, leidos);
                    os.flush();
                    long tt = new Date().getTime() - t1.getTime();
                    // dos bloques lentos seguidos cierran la conexión
                    if (tt > maxRetrasoPorVuelta) {
                        retrasos++;
                        if (retrasos == 2) {
                            fip.close();
                            System.err.println("Tomó demasiado tiempo enviar " + fichero + " a " + ip);
                            System.err.println("Se cierra la conexión desde este lado");
                            handler.closeConnection();
                            break;
                        }
                    }
                    else {
                        retrasos = 0;
                    }
                } else {
                    break;
                }
            }

        } catch (Exception exc) {
            ServidorMain.logException("ERROR al enviar " + fichero + " a "
                    + handler.getSocket().getInetAddress().toString(), exc);
        } finally {
            // Closes the file even when the loop ended by exception or on a slow connection.
            if (fip != null)
                try { fip.close(); } catch (Exception ex) {}            
        }
    }

    /**
     * Resolves the name against the canonical clients folder and rejects any result outside it or
     * equal to the folder itself. For example, "../x.jar" throws IOException.
     */
    private static File archivoCliente(String nombre) throws IOException {
        File base = new File("clientes").getCanonicalFile();
        File file = new File(base, nombre).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base))
            throw new IOException("Fichero fuera de la carpeta de clientes: " + nombre);
        return file;
    }

    /**
     * The formatted code comes first and the text is appended with no separator; null text sends
     * the code alone.
     */
    void enviar(int codigo, String texto) throws Exception {
        String txt = Global.formateaCodigo(codigo);
        if (texto != null)
            txt += texto;
        handler.sendClientMsg(txt);
    } 

    /**
     * Cache entry: the Adler32 value, the byte count, and the modification time that decides
     * whether the entry is still valid.
     */
    class DatosFichero {
        public long crc;
        public long size;
        public long fecha;
    }
}
