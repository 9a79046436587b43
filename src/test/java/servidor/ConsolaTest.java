/*
 * Exercises the console commands, mostly sent through comando and checked against the text it
 * returns, and in one test typed into the real console window with xdotool. The tests cover
 * listing clients and queues, re-reading tables, counters and turns, killing clients, the monitor
 * check, commands to desks, message capture, pinging clients through a scripted ping program, and
 * printing the appointment list through the desktop print dialog. Dated log files are located with
 * HOY.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;
import static servidor.Oficina.*;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The console commands, typed into the window or sent through the remote console. */
class ConsolaTest {

    /**
     * Same ddMMyyyy pattern as the date part of the log file names the tests open.
     */
    static final String HOY = new SimpleDateFormat("ddMMyyyy").format(new Date());

    /** Types the order into the console window's field, as a person does. */
    static void escribir(String orden) throws Exception {
        // The script waits until a window whose title starts with Servidor ATENEO exists and reads
        // its geometry. It then clicks at the horizontal centre 12 pixels above the bottom edge,
        // types the order and presses Return. The order goes inside single quotes, so it must not
        // contain one.
        String guion = "W=''; while [ -z \"$W\" ]; do W=$(xdotool search --name '^Servidor ATENEO' | head -1); sleep 0.1; done;"
                + " eval $(xdotool getwindowgeometry --shell $W);"
                + " xdotool mousemove $((X+WIDTH/2)) $((Y+HEIGHT-12)) click 1 sleep 0.3 type '" + orden + "'; xdotool key Return";
        // Any non-zero status from sh fails the test.
        assertEquals(0, new ProcessBuilder("sh", "-c", guion).start().waitFor());
    }

    @Test
    void unaOrdenEscritaEnLaVentanaAntesYDespuesDelArranque() throws Exception {
        try (Servidor s = new Servidor("co-ventana").oficina()) {
            // with a name, the start waits 3 s for another server of that name to answer
            s.ini.put("nombreServidor", "VENTANA");
            // The first order is typed after lanzar, before start-up completes, and gets the
            // not-yet-available answer. After arrancar the same word lists the commands.
            s.lanzar();
            escribir("ayuda");
            s.esperarConsola("Consola aún no disponible", 30);
            s.arrancar();
            escribir("ayuda");
            s.esperarConsola("Comandos implementados", 10);
            // the title ends with the jar's date
            Process titulo = new ProcessBuilder("xdotool", "search", "--name", "^Servidor ATENEO", "getwindowname").start();
            // The expected suffix is the jar file's modification time in dd/MM HH:mm form.
            String fecha = new SimpleDateFormat("dd/MM HH:mm").format(new Date(s.dir.resolve("servidor.jar").toFile().lastModified()));
            assertTrue(new String(titulo.getInputStream().readAllBytes()).trim().endsWith("- " + fecha), fecha);
        }
    }

    @Test
    void listaLosClientesYLasColas() throws Exception {
        try (Servidor s = new Servidor("co-listar").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente m = monitor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            // LISTAR covers every kind of client. LIST with a four-letter kind narrows the output
            // to that kind, and an unknown kind is reported as an error.
            String todo = s.comando("LISTAR");
            assertTrue(todo.contains("Operadores conectados") && todo.contains("Mesa: 3; Operador: OP1"), todo);
            assertTrue(todo.contains("Gestores conectados") && todo.contains("Administradores conectados") && todo.contains("Monitores conectados"), todo);
            String oper = s.comando("LIST OPER");
            assertTrue(oper.contains("Mesa: 3") && !oper.contains("Gestores"), oper);
            assertTrue(s.comando("LIST GEST").contains("Gestores conectados"));
            assertTrue(s.comando("LIST ADMI").contains("Administradores conectados"));
            assertTrue(s.comando("LIST MONI").contains("Monitores conectados"));
            assertTrue(s.comando("LIST RESU").contains("No hay candidatos pendientes de resucitar"));
            String colas = s.comando("LIST COLA");
            assertTrue(colas.contains("Colas") && colas.contains("General"), colas);
            assertTrue(s.comando("LIST NADA").contains("ERROR EN COMANDO."));
        }
    }

    @Test
    void releeLasTablasYLasEnviaALosClientes() throws Exception {
        try (Servidor s = new Servidor("co-releer").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            // A queue inserted directly into the table reaches clients only after RELEER, which
            // sends the tables again to the gestor and the operator.
            s.sql("INSERT INTO Colas (Cola, Descripcion) VALUES ('C', 'Nueva')");
            assertTrue(s.comando("RELEER").contains("Recarga de datos completada"));
            g.espera("114");
            assertTrue(g.espera("404", "|C|").contains("|Nueva|"));
            op.espera("404", "|C|");
        }
    }

    @Test
    void contadoresMesasYTurno() throws Exception {
        Servidor servidor = new Servidor("co-contadores").oficina();
        // a morning start, whatever the hour of the run: in the afternoon turn TURNO T changes nothing
        servidor.reloj = "10:00:00";
        try (Servidor s = servidor.arrancar();
             Servidor.Cliente g = gestor(s)) {
            // presente takes queue A's counter to 1. RESET CONTADORES puts it back to 0, so the
            // next citizen is numbered A-1 again.
            presente(s, g, "111", "A");
            assertEquals("1", s.uno("SELECT Numero FROM Colas WHERE Cola='A'"));
            assertTrue(s.comando("RESET CONTADORES").contains("Contadores de Colas a CERO"));
            assertEquals("0", s.uno("SELECT Numero FROM Colas WHERE Cola='A'"));
            g.envia("4121|222|Ana|1970-01-01 01:00:00.0|A");
            assertTrue(g.espera("4051|", "|222|").contains("|A-1|"));
            assertTrue(s.comando("CARGAR MESAS").contains("Recargada tabla de asignacion"));
            // TURNO T is broadcast to gestores as 410T, and TURNO with no letter is rejected.
            assertTrue(s.comando("TURNO T").contains("CAMBIADO TURNO A TARDE"));
            assertEquals("410T", g.espera("410"));
            assertTrue(s.comando("TURNO").contains("ERROR: ESPECIFIQUE TURNO M"));
            assertTrue(s.comando("TURNO M").contains("CAMBIADO TURNO A MA"));
        }
    }

    @Test
    void estadoVersionAyudaYOrdenesDesconocidas() throws Exception {
        try (Servidor s = new Servidor("co-estado").oficina()) {
            s.arrancar();
            // A fresh server reports manual mode. Unknown words and TEST both get the
            // not-implemented answer.
            String estado = s.comando("ESTADO");
            assertTrue(estado.contains("ESTADO DEL SERVIDOR") && estado.contains("Modo:               MANUAL"), estado);
            assertTrue(s.comando("AYUDA").contains("Comandos implementados"));
            assertTrue(s.comando("NOEXISTE").contains("ERROR. COMANDO NO IMPLEMENTADO"));
            assertTrue(s.comando("TEST").contains("ERROR. COMANDO NO IMPLEMENTADO"));
            assertTrue(s.comando("COLA").contains("Mensajes en cola: "));
        }
    }

    @Test
    void mataClientes() throws Exception {
        try (Servidor s = new Servidor("co-matar").oficina().arrancar();
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente m = monitor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2")) {
            s.comando("MATAR TODOS");
            assertEquals("080ADIOS", op.espera("080"));
            assertEquals("080ADIOS", op2.espera("080"));
            s.comando("MATA MONI");
            assertEquals("080ENCENDIDO_INMEDIATO", m.espera("080"));
            s.comando("MATA 3");
            op.espera("<cerrada>");
            String quedan = s.comando("LIST OPER");
            assertTrue(quedan.contains("Mesa: 4") && !quedan.contains("Mesa: 3"), quedan);
            s.comando("MATA ADMI 1");
            a.espera("<cerrada>");
            assertTrue(s.comando("LIST ADMI").contains("No hay Administradores conectados"));
        }
    }

    @Test
    void activaYDesactivaLaComprobacionDeMonitores() throws Exception {
        try (Servidor s = new Servidor("co-monitores").oficina().arrancar();
             Servidor.Cliente g = gestor(s)) {
            // With the monitor check off, 4021|true switches to automatic even though no monitor
            // is connected. With the check on, the same request gets 412.
            assertTrue(s.comando("DESACTIVAR MONITORES").contains("Comprobación de monitores DESACTIVADA"));
            g.envia("4021|true");
            g.espera("110Automatico");
            assertTrue(s.comando("ACTIVAR MONITORES").contains("Comprobación de monitores ACTIVADA"));
            g.envia("4021|true");
            g.espera("412");
        }
    }

    @Test
    void ordenesALasMesas() throws Exception {
        try (Servidor s = new Servidor("co-run").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2")) {
            // RUN1 targets one desk and sends the arguments upper-cased and joined with |, so op2
            // must receive nothing within the short wait. RUNT sends to every desk, and REINICIAR
            // arrives as 091 instead of 090.
            s.comando("RUN1 3 notepad fichero.txt");
            assertEquals("090NOTEPAD|FICHERO.TXT", op.espera("090"));
            assertNull(op2.busca("090", 1));
            s.comando("RUNT calc");
            assertEquals("090CALC", op.espera("090"));
            assertEquals("090CALC", op2.espera("090"));
            s.comando("RUNT REINICIAR");
            op.espera("091");
            op2.espera("091");
            // Orders without their arguments are reported, and HUEC GEST makes gestores receive
            // 423.
            assertTrue(s.comando("RUN1 3").contains("Faltan parámetros"));
            assertTrue(s.comando("RUNT").contains("Faltan parámetros"));
            s.comando("HUEC GEST");
            assertEquals("423", g.espera("423"));
        }
    }

    @Test
    void depuracionGuardaLosMensajes() throws Exception {
        try (Servidor s = new Servidor("co-depura").oficina().arrancar();
             Servidor.Cliente g = gestor(s)) {
            // While capture is on, the gestor's 4061 is written to that day's Forense log, which
            // is read after capture is switched off.
            assertTrue(s.comando("DEPURACION SI").contains("Guardar mensajes: SI"));
            g.envia("4061");
            g.espera("413");
            assertTrue(s.comando("DEPU NO").contains("Guardar mensajes: NO"));
            String forense = Files.readString(s.dir.resolve("logs/Forense_" + HOY + ".log"));
            assertTrue(forense.contains("406"), forense);
        }
    }

    @Test
    void pingALosClientesHastaQueSeDetiene() throws Exception {
        try (Servidor s = new Servidor("co-ping").oficina()) {
            // a network that loses two of four echoes
            s.programa("ping", "echo \"$1\" >> pings.txt\n"
                    + "echo \"Respuesta desde $1: bytes=32 tiempo=1ms TTL=64\"\necho \"Respuesta desde $1: bytes=32 tiempo=3ms TTL=64\"\n"
                    + "echo \"    Paquetes: enviados = 4, recibidos = 2, perdidos = 2 (50% perdidos),\"\nsleep 1");
            s.arrancar();
            try (Servidor.Cliente op = operador(s, "3", "OP1")) {
                s.comando("PING");
                java.nio.file.Path log = s.dir.resolve("logs/logPing_" + HOY + ".log");
                String texto = esperaTexto(log, "Tiempo entre");
                assertTrue(texto.contains("Operador " + Servidor.HOST) && texto.contains("Perdidos: 2") && texto.contains("Tiempo entre 1 y 3"), texto);
                // After PING NO, the test waits 1.5 s so a ping already running can finish (the
                // script sleeps 1 s), then requires that no address is added during the next 3 s.
                s.comando("PING NO");
                Thread.sleep(1500);
                long antes = Files.readAllLines(s.dir.resolve("pings.txt")).size();
                Thread.sleep(3000);
                assertEquals(antes, Files.readAllLines(s.dir.resolve("pings.txt")).size());
            }
        }
    }

    @Test
    void imprimeElListado() throws Exception {
        // .ci/run gives this machine a PDF printer (CUPS), which writes to ~/PDF
        java.nio.file.Path pdfs = java.nio.file.Paths.get(System.getProperty("user.home"), "PDF");
        try (Servidor s = new Servidor("co-imprimir").oficina().arrancar(); Servidor.Cliente g = gestor(s)) {
            presente(s, g, "111", "A");
            long antes = System.currentTimeMillis();
            // Only PDFs modified from one second before the command count, so older files in ~/PDF
            // are ignored.
            java.io.FileFilter nuevos = f -> f.lastModified() >= antes - 1000 && f.getName().endsWith(".pdf");
            // the print dialog's Cancel button: nothing is printed
            s.lanzarComando("IMPRIMIR LISTADO");
            // pulsar clicks at offsets from the print dialog's bottom-right corner, taken from the
            // window geometry.
            s.pulsar("Print", "X+WIDTH-46", "Y+HEIGHT-18");
            // For 30 × 300 ms, 9 s, no new PDF may appear after cancelling.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(300);
                java.io.File[] hechos = pdfs.toFile().listFiles(nuevos);
                assertTrue(hechos == null || hechos.length == 0, "printed though cancelled");
            }
            s.lanzarComando("IMPRIMIR LISTADO");
            // the print dialog's Print button
            s.pulsar("Print", "X+WIDTH-126", "Y+HEIGHT-18");
            java.io.File pdf = null;
            // Waits up to 100 × 300 ms, 30 s, for the printed file, then pdftotext extracts its
            // text to check the title and the citizen's name.
            for (int i = 0; i < 100 && pdf == null; i++) {
                Thread.sleep(300);
                java.io.File[] hechos = pdfs.toFile().listFiles(nuevos);
                pdf = hechos == null || hechos.length == 0 ? null : hechos[0];
            }
            assertNotNull(pdf, "nothing printed");
            Process texto = new ProcessBuilder("pdftotext", pdf.toString(), "-").start();
            String impreso = new String(texto.getInputStream().readAllBytes());
            assertTrue(impreso.contains("LISTADO DE CITA PREVIA") && impreso.contains("Pedro"), impreso);
        }
    }
}
