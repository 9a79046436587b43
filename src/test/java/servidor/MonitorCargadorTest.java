/*
 * Tests connect monitors with 201Sala1, updater clients and bare connections to a running server,
 * and check what each one is sent. A monitor that joins late gets the current queue, calls and
 * summary. One that stops answering sends the office to manual, and a monitor can put a finished
 * ticket back. The updater tests serve files from a clientes folder made before start: their date,
 * length and Adler32 checksum, lists of matching names, and raw content.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;
import static servidor.Oficina.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;

/** Hall monitor jobs (2xx), client-updater jobs (8xx) and internal messages (5xx). */
class MonitorCargadorTest {

    @Test
    void unMonitorSeConectaYRecibeColasLlamadasYResumen() throws Exception {
        try (Servidor s = new Servidor("mo-conecta").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            String id = presente(s, g, "111", "A");
            llamar(g, op, "3", "OP1", id, "111");
            // The monitor connects only after the call, so the lines it gets on joining already
            // show A-1 at desk 3. These are the queue list up to 404FIN_REGISTROS, then 205, 206
            // and 207.
            try (Servidor.Cliente m = s.cliente().envia("201Sala1")) {
                m.espera("4041|A|");
                m.espera("404FIN_REGISTROS");
                assertTrue(m.espera("205").contains("|A-1|3|"));
                assertTrue(m.espera("206").startsWith("206A="));
                assertTrue(m.espera("207").contains("A-1"));
            }
        }
    }

    @Test
    void unMonitorNecesarioQueNoContestaPasaAManual() throws Exception {
        try (Servidor s = new Servidor("mo-vida").oficina().arrancar();
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente m = monitor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            // 105 switches to automatic mode, seen as 110Automatico.
            a.envia("105");
            a.espera("110Automatico");
            // it stops answering the server's 204
            m.respuestas.clear();
            op.envia("0023|OP1");
            presente(s, g, "111", "A");
            // With a free desk and a present citizen, the office goes to Manual within 60 s. The
            // gestor gets 412, and the citizen is still in P.
            a.espera("110Manual|", 60);
            g.espera("412", 10);
            assertEquals("P", s.uno("SELECT Estado FROM Candidatos WHERE Nif='111'"));
        }
    }

    @Test
    void reactivaTiques() throws Exception {
        try (Servidor s = new Servidor("mo-reactiva").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente m = monitor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            String id = presente(s, g, "111", "A");
            llamar(g, op, "3", "OP1", id, "111");
            op.envia("0043|OP1|" + id + "|60|1");
            espera(s, "SELECT Estado FROM Candidatos WHERE Id=" + id, "S");
            // 202 with ticket A-1 puts the finished citizen back to P, and the gestor sees the
            // record as a 406 with |P|.
            m.envia("202A-1");
            assertTrue(g.espera("406", "|P|").contains("|A-1|"));
            espera(s, "SELECT Estado FROM Candidatos WHERE Id=" + id, "P");
        }
    }

    @Test
    void losMonitoresVenElResumenCuandoCambia() throws Exception {
        try (Servidor s = new Servidor("mo-resumen").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente m = monitor(s)) {
            m.espera("206");
            presente(s, g, "111", "A");
            // The first 206 comes on joining. After one citizen joins queue A, a new 206 starting
            // with A=1= arrives within 20 s.
            m.espera("206A=1=", 20);
        }
    }

    @Test
    void elCargadorDaVersionTamanoYContenidoDeClientesYZips() throws Exception {
        try (Servidor s = new Servidor("cargador").oficina()) {
            // The files go in before arrancar.
            Path clientes = Files.createDirectories(s.dir.resolve("clientes"));
            byte[] jar = "contenido del operador".getBytes();
            Files.write(clientes.resolve("operador.jar"), jar);
            Files.write(clientes.resolve("mesa1.zip"), new byte[]{1, 2, 3});
            Files.write(clientes.resolve("mesa2.zip"), new byte[]{4});
            s.arrancar();
            Adler32 adler = new Adler32();
            adler.update(jar);
            try (Servidor.Cliente c = s.cliente()) {
                c.envia("8801");
                // 8801 gets the lastModified of operador.jar in milliseconds. 8811 gets its length
                // and its Adler32 checksum, computed here over the same bytes, so the reply is 881
                // followed by 22, a bar and the checksum for the 22-byte text.
                assertEquals("880" + clientes.resolve("operador.jar").toFile().lastModified(), c.espera("880"));
                c.envia("8811");
                assertEquals("881" + jar.length + "|" + adler.getValue(), c.espera("881"));
                // 8802 gets 8800.
                c.envia("8802");
                assertEquals("8800", c.espera("880"));
                c.envia("883mesa1.zip");
                c.espera("880");
                // 884 for a zip answers 882 starting with the length: 8823| for the three bytes of
                // mesa1.zip.
                c.envia("884mesa1.zip");
                assertTrue(c.espera("882").startsWith("8823|"));
                // 889 lists the zips that match the text after it; with no match the reply is a
                // bare 883.
                c.envia("889mesa");
                String lista = c.espera("883");
                assertTrue(lista.contains("mesa1.zip") && lista.contains("mesa2.zip"), lista);
                c.envia("889nada");
                assertEquals("883", c.espera("883"));
            }
            // 8821 is sent on a raw socket, and exactly jar.length bytes are read back under a 10
            // s read timeout and compared with the jar.
            try (java.net.Socket c = new java.net.Socket(Servidor.HOST, s.puerto)) {
                c.getOutputStream().write("8821\r\n".getBytes());
                c.setSoTimeout(10000);
                assertArrayEquals(jar, c.getInputStream().readNBytes(jar.length));
            }
        }
    }

    @Test
    void mensajesInternosDesdeUnaConexion() throws Exception {
        try (Servidor s = new Servidor("internos").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente c = s.cliente()) {
            presente(s, g, "111", "A");
            Path volcado = s.dir.resolve("volcado.txt");
            // 519 followed by a path gets the server to write to that file; esperaTexto waits
            // until the registered citizen's line is in it.
            c.envia("519" + volcado);
            assertTrue(esperaTexto(volcado, "|111|Pedro|").contains("|111|Pedro|"));
        }
    }
}
