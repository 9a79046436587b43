/*
 * Each test starts the real server jar through Servidor in its own folder, with ini keys that set
 * when its timed jobs run and, for some, a faked clock that starts at a fixed time of day. Each
 * test then checks what those jobs left behind: console lines, lines received on TCP clients, rows
 * in the H2 database, and log files named with today's date. Resources in each try block close in
 * reverse order, so the clients close before Servidor.close stops the server process.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;
import static servidor.Oficina.*;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Timed jobs: the metronome and the day's tasks. */
class TareasTest {

    /**
     * Day, month and four-digit year with no separators, as in the log file names the tests open,
     * such as logs/logConsola_ followed by eight digits.
     */
    static final String HOY = new SimpleDateFormat("ddMMyyyy").format(new Date());

    @Test
    void elMetronomoResumeResucitaEstimaYGuardaLaConsola() throws Exception {
        try (Servidor s = new Servidor("ta-metronomo").oficina()) {
            s.ini.put("EstimarRetrasos", "si");
            s.ini.put("gestionHuecosActivada", "no");
            s.arrancar();
            try (Servidor.Cliente a = administrador(s); Servidor.Cliente g = gestor(s); Servidor.Cliente op = operador(s, "3", "OP1");
                 Servidor.Cliente op2 = operador(s, "4", "OP2")) {
                // appointments in 40 s, called and ended at once: they come back when their time has passed
                String cita = new Timestamp((System.currentTimeMillis() / 1000 + 40) * 1000).toString();
                // cita drops the milliseconds: at 10:00:00.750 the division and product give
                // 10:00:40.0, forty whole seconds ahead.
                g.envia("4121|111|Pedro|" + cita + "|B");
                g.espera("4051|");
                a.espera("103", "B=1=");
                String id = s.uno("SELECT Id FROM Candidatos WHERE Nif='111'");
                llamar(g, op, "3", "OP1", id, "111");
                op.envia("0033|OP1|" + id + "|1");
                op.envia("0043|OP1|" + id + "|1|1");
                s.esperarConsola("Cargado en resucitador 111 B-1", 10);
                // the message comes out before the line is logged
                java.nio.file.Path resucitables = s.dir.resolve("logs/logResucitables_" + HOY + ".log");
                // Polls at most 50 times at 200 ms, about ten seconds, until the log holds exactly
                // one line; the exists check comes first because readAllLines throws on a missing
                // file.
                for (int i = 0; i < 50 && !(Files.exists(resucitables) && Files.readAllLines(resucitables).size() == 1); i++) {
                    Thread.sleep(200);
                }
                assertEquals(1, Files.readAllLines(resucitables).size());
                // the desk waits for the one it called and frees itself without attending
                g.envia("4121|222|Rosa|" + cita + "|B");
                g.espera("4051|");
                String id2 = s.uno("SELECT MAX(Id) FROM Candidatos WHERE Nif='222'");
                llamar(g, op2, "4", "OP2", id2, "222");
                op2.envia("0054|OP2|0|10");
                op2.envia("0024|OP2");
                s.esperarConsola("Cargado en resucitador 222 B-2", 10);
                // Both appointments, B-1 and B-2, must be loaded before the list is asked for.
                assertTrue(s.comando("LIST RESU").contains("2 candidatos resucitables"));
                assertTrue(g.espera("406" + id + "|", "|P|").contains("|B-1|"));
                assertTrue(g.espera("406" + id2 + "|", "|P|").contains("|B-2|"));
                espera(s, "SELECT Estado FROM Candidatos WHERE Id=" + id, "P");
                // the delays are estimated, and the console saved, every two minutes
                assertTrue(g.espera("414", 150).startsWith("414" + id + "|"));
                java.nio.file.Path consola = s.dir.resolve("logs/logConsola_" + HOY + ".log");
                assertTrue(esperaTexto(consola, "Cargado en resucitador").contains("Cargado en resucitador"));
            }
        }
    }

    @Test
    void quitaLosHuecosCaducados() throws Exception {
        // The gaps are inserted behind the running server, which is then told RELEER before the
        // 520 message.
        try (Servidor s = new Servidor("ta-caducados").oficina().arrancar(); Servidor.Cliente c = s.cliente()) {
            String pasado = new Timestamp(System.currentTimeMillis() - 60000).toString();
            String futuro = new Timestamp(System.currentTimeMillis() + 3600000).toString();
            s.sql("INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES ('" + pasado + "', 'B', 'M')",
                  "INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES ('" + futuro + "', 'B', 'M')");
            s.comando("RELEER");
            // the message the metronome posts every ten minutes
            c.envia("520");
            // One gap a minute old and one an hour ahead: only the past one should go, leaving a
            // count of 1.
            espera(s, "SELECT COUNT(*) FROM Huecos", "1");
        }
    }

    @Test
    void generaLosHuecosDelDiaUnaVez() throws Exception {
        try (Servidor s = new Servidor("ta-generador").oficina()) {
            s.reloj = "10:00:00";
            s.ini.put("HoraEjecucionRecepcion", "09:50:00");
            // Started and stopped once before the GeneradorCitas row exists, so only the two later
            // starts can see that row.
            s.arrancar().close();
            s.sql("INSERT INTO GeneradorCitas (Cola, Turno, HoraInicio, HoraFin, Duracion, Puestos) VALUES ('B', 'M', '2000-01-01 11:00:00', '2000-01-01 12:00:00', 30, 2)");
            for (int vez = 0; vez < 2; vez++) {
                // arrancar launches a new process only when proceso is null, so it is cleared
                // before each start.
                s.proceso = null;
                s.arrancar();
                s.esperarConsola("Ejecutado Recarga de tablas", 30);
                // 11:00 to 12:00 in 30-minute steps gives the 11:00 and 11:30 slots, with 2 desks
                // each, so 4 rows; the second pass still finds 4, so the day is not generated
                // twice.
                assertEquals("4", s.uno("SELECT COUNT(*) FROM Huecos"));
                assertEquals("2", s.uno("SELECT COUNT(*) FROM Huecos WHERE HoraCita = '" + java.time.LocalDate.now() + " 11:30:00'"));
                assertNotNull(s.uno("SELECT UltimaEjecucion FROM GeneradorCitas"));
                // Stopping here leaves the outer close with nothing to reach; its console read
                // fails, and close catches that.
                s.close();
            }
        }
    }

    @Test
    void pasaAlTurnoDeTarde() throws Exception {
        try (Servidor s = new Servidor("ta-turno").oficina()) {
            s.reloj = "10:00:00";
            // a minute after the start, which takes longer under faketime
            s.ini.put("HoraTurnoTarde", "10:16:00");
            s.arrancar();
            try (Servidor.Cliente g = gestor(s); Servidor.Cliente op = operador(s, "3", "OP1")) {
                presente(s, g, "111", "A");
                s.sql("UPDATE Colas SET Cerrada=1 WHERE Cola='B'");
                s.comando("RELEER");
                // The whole line must be 410T, waited for up to 90 seconds.
                assertEquals("410T", g.espera("410", 90));
                espera(s, "SELECT COUNT(*) FROM AccionesHoy", "0");
                assertEquals("OP1", s.uno("SELECT Codigo FROM HistoricoAcciones"));
                espera(s, "SELECT MAX(Numero) FROM Colas", "0");
                // Cerrada is cast so that MAX works on numbers; after the shift change every queue
                // is expected open again.
                espera(s, "SELECT MAX(CAST(Cerrada AS INT)) FROM Colas", "0");
            }
        }
    }

    @Test
    void ajustaLaMemoriaDeNoche() throws Exception {
        try (Servidor s = new Servidor("ta-memoria").oficina()) {
            // A clock just past one in the morning, so that the night job runs soon after start.
            s.reloj = "01:00:05";
            s.ini.put("ajustarMemoriaSQL", "si");
            s.arrancar();
            // Matched exactly as the console prints it, spelling included.
            s.esperarConsola("Limpieza de momoria", 30);
            s.esperarConsola("Ejecutado Liberar memoria", 30);
            assertFalse(s.consola().contains("sp_configure"));
            // 1024 MB, the size set last, as H2's cache in KB
            assertEquals("1048576", s.uno("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME='CACHE_SIZE'"));
            try (Servidor.Cliente g = gestor(s)) {
                // A manager's message after the memory job must still get its 413.
                g.envia("4061");
                g.espera("413");
            }
        }
    }

    @Test
    void lineasDeScriptReleenYDepuran() throws Exception {
        try (Servidor s = new Servidor("ta-scripts").oficina()) {
            s.reloj = "10:00:00";
            // A reception time far ahead, so any table reload seen at 549 comes from the script1
            // line at 10:01, not from reception.
            s.ini.put("HoraEjecucionRecepcion", "23:00:00");
            s.ini.put("script1", "10:01:00;releertablas");
            s.ini.put("script2", "00:00:00;depura");
            s.arrancar();
            assertTrue(s.consola().contains("Guardar mensajes: SI"));
            assertFalse(s.consola().contains("Ejecutado Recarga de tablas"));
            try (Servidor.Cliente g = gestor(s)) {
                g.espera("114", 90);
                assertTrue(s.consola().contains("Ejecutado Recarga de tablas"));
            }
            // The day's Forense log must hold the 401 line received from the manager client.
            assertTrue(Files.readString(s.dir.resolve("logs/Forense_" + HOY + ".log")).contains("401 G1|0"));
        }
    }
}
