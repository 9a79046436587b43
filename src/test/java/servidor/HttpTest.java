/*
 * Tests open the server's HTTP pages through s.http with the credentials in USUARIO and check
 * status codes and page text. They cover the status page and a static resource, commands sent to
 * the remote console, and reading and saving the ini and fetching logs through remote
 * administration. The last test requests a restart over HTTP, which leaves a vbs script behind and
 * ends with the server running again.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The HTTP pages: status, remote console, remote administration. */
class HttpTest {

    /**
     * User and password in user:password form; the same user with another password gets 401.
     */
    static final String USUARIO = "prueba:clave";

    @Test
    void paginaDeEstado() throws Exception {
        try (Servidor s = new Servidor("http-estado").oficina().arrancar()) {
            String[] r = s.http("/", USUARIO);
            assertEquals("200", r[0]);
            assertTrue(r[1].contains("ESTADO DEL SERVIDOR") && r[1].contains("Modo:               MANUAL"), r[1]);
            // Neither ##001 nor ##002 appears in the page served.
            assertFalse(r[1].contains("##001") || r[1].contains("##002"));
            assertTrue(r[1].contains("Servidor en " + java.net.InetAddress.getByName(Servidor.HOST).getHostName() + ", "), r[1]);
            assertEquals("401", s.http("/", "prueba:mala")[0]);
            assertEquals("200", s.http("/recursos/ateneo32x32.gif", USUARIO)[0]);
            // The resource is served byte for byte; a GIF file begins with the ASCII text GIF.
            assertTrue(s.http("/recursos/ateneo32x32.gif", USUARIO)[1].startsWith("GIF"));
        }
    }

    @Test
    void consolaRemota() throws Exception {
        try (Servidor s = new Servidor("http-consola").oficina().arrancar()) {
            String[] pagina = s.http("/consolaRemota", USUARIO);
            assertTrue(pagina[1].contains("name=\"comando\""));
            // The command is form-encoded and posted, and its output is read back from
            // /consolaRemota/contenido.
            s.http("POST", "/consolaRemota", "comando=" + URLEncoder.encode("list oper", "UTF-8"), USUARIO);
            String contenido = s.http("/consolaRemota/contenido", USUARIO)[1];
            assertTrue(contenido.contains("No hay Operadores conectados"), contenido);
            // errors in red
            assertTrue(contenido.contains("<font color='red'>") && contenido.contains("Funcionando CON GESTOR"), contenido);
        }
    }

    @Test
    void administracionRemota() throws Exception {
        try (Servidor s = new Servidor("http-admin").oficina()) {
            // Set before arrancar. The dump below must show it with its backslashes and the line
            // break after it unchanged.
            s.ini.put("PathJava", "C:\\Java\\bin\\");
            s.arrancar();
            String[] pagina = s.http("/administracionRemota", USUARIO);
            assertTrue(pagina[1].contains("?volcarini") && !pagina[1].contains("##resultado"), pagina[1]);
            String ini = s.http("/administracionRemota?volcarini", USUARIO)[1];
            assertTrue(ini.contains("<textarea") && ini.contains("codigoCentro=00001") && ini.contains("PathJava=C:\\Java\\bin\\\n"), ini);
            // a value with '&', and a long comment that comes in several reads
            String nuevo = Files.readString(s.dir.resolve("ConfiguracionServidor.ini")) + "nombreOficina=Caja & Ventas\n#" + "-".repeat(300000)
                    + "\ncontestarResumenColasOpe=no\n";
            // URLEncoder turns & into %26, so it stays inside the ini field. The saved file must
            // equal the text sent, all 300000 dashes included.
            s.http("POST", "/administracionRemota?cargarIni", "ini=" + URLEncoder.encode(nuevo, "UTF-8"), USUARIO);
            assertTrue(nuevo.equals(Files.readString(s.dir.resolve("ConfiguracionServidor.ini"))), "the ini saved is not the one sent");
            try (Servidor.Cliente op = Oficina.operador(s, "3", "OP1")) {
                // contestarResumenColasOpe=no from the saved ini already applies: the reply to 028
                // is 004CerrarBoton.
                op.envia("0283|OP1");
                assertEquals("004CerrarBoton", op.espera("004"));
            }
            // With debug output on for one ESTADO, the logs page links today's Forense log, named
            // with ddMMyyyy, and serves it.
            s.comando("DEPURACION SI");
            s.comando("ESTADO");
            s.comando("DEPURACION NO");
            String logs = s.http("/administracionRemota?descargarlogs", USUARIO)[1];
            String hoy = new SimpleDateFormat("ddMMyyyy").format(new Date());
            assertTrue(logs.contains("href='/logs/Forense_" + hoy + ".log'"), logs);
            assertEquals("200", s.http("/logs/Forense_" + hoy + ".log", USUARIO)[0]);
            assertTrue(s.http("/logs/servidor.log.0", USUARIO)[0].equals("200"));
        }
    }

    @Test
    void reinicioRemoto() throws Exception {
        try (Servidor s = new Servidor("http-reinicio").oficina().arrancar()) {
            // The restart request gets 503, the server exits with 0 and leaves
            // reiniciaServidor.vbs behind.
            assertEquals("503", s.http("/administracionRemota?reiniciar", USUARIO)[0]);
            assertEquals(0, s.fin(30));
            assertTrue(Files.exists(s.dir.resolve("reiniciaServidor.vbs")));
            // the script waits 10 s and starts the server again
            s.proceso = null;
            Thread.sleep(10000);
            s.esperarConsola("Base de datos activa", 60);
            assertFalse(Files.exists(s.dir.resolve("reiniciaServidor.vbs")));
        }
    }
}
