/*
 * Starts the server jar on fresh or seeded directories and checks start-up, the refusal paths,
 * rolling the previous day into the history tables, shutting down, replaying BDLog.bin, emergency
 * mode while a table is missing, and the database interfaces used in-process by other programs.
 * Tests that need a working server call arrancar. Tests that expect it to stop call lanzar, answer
 * the dialog with pulsarDialogo and read the exit code from fin. State is set and read through sql
 * and uno, and log and data files are read from the server's directory.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import DranoVia.IActualizadorBDAteneo;
import DranoVia.IBaseDatos;
import servidor.datos.ActualizadorEstructuraBD;
import servidor.datos.BaseDatos;

/** The server starts here, rolls the day over, and shuts down. */
class ArranqueTest {

    /**
     * Matches the dialog title whichever language it is shown in.
     */
    static final String DIALOGO = "(Message|Mensaje)";

    @Test
    void arrancaSobreUnaBaseNueva() throws Exception {
        // A new directory without oficina(): the listed tables exist but are empty, no queue has
        // HuecosOpe set, a client can log in, and the HTTP status page answers 200 for the given
        // user and password.
        try (Servidor s = new Servidor("arranque")) {
            s.arrancar();
            assertTrue(s.consola().contains("Base de datos activa ateneo"));
            for (String tabla : new String[]{"Huecos", "RangoHuecos", "GeneradorCitas", "mensajesGestores", "Productos"}) {
                assertEquals("0", s.uno("SELECT COUNT(*) FROM " + tabla), tabla);
            }
            assertEquals("0", s.uno("SELECT COUNT(HuecosOpe) FROM Colas"));
            try (Servidor.Cliente c = s.cliente()) {
                c.envia("101Ana");
                c.espera("101", 30);
            }
            String[] estado = s.http("/", "prueba:clave");
            assertEquals("200", estado[0]);
            assertTrue(estado[1].contains("ESTADO DEL SERVIDOR"));
        }
    }

    @Test
    void rechazaArrancarSinCodigoDeCentroDosVecesOSinIdentificador() throws Exception {
        // An empty centre code and the code 1234 each stop the start at a fatal dialog, with exit
        // code 255.
        for (String codigo : new String[]{"", "1234"}) {
            try (Servidor s = new Servidor("sin-centro")) {
                s.ini.put("codigoCentro", codigo);
                s.lanzar();
                s.pulsarDialogo("ERROR FATAL");
                assertEquals(255, s.fin(20));
            }
        }
        // With simultaneous runs off on both, the second server of the same name exits with code 1
        // while the first is running.
        try (Servidor primero = new Servidor("instancia"); Servidor segundo = new Servidor("instancia")) {
            primero.ini.put("permitirEjecucionSimultanea", "no");
            segundo.ini.put("permitirEjecucionSimultanea", "no");
            primero.arrancar();
            segundo.lanzar();
            assertEquals(1, segundo.fin(30));
        }
        // Emptying confiSer stops the start at a dialog. The process still exits with 0, and
        // salida.txt holds no stack trace.
        try (Servidor s = new Servidor("sin-id")) {
            s.sql("DELETE FROM confiSer");
            s.lanzar();
            s.pulsarDialogo(DIALOGO);
            assertEquals(0, s.fin(20));
            assertFalse(Files.readString(s.dir.resolve("salida.txt")).contains("Exception in"));
        }
    }

    @Test
    void alArrancarPasaElDiaAnteriorAlHistorico() throws Exception {
        try (Servidor s = new Servidor("dia").oficina()) {
            // The first run only creates the tables and is closed. Rows dated yesterday are then
            // inserted while no server is running, so the second start finds them.
            s.arrancar().close();
            // The history row spans from 1400 to 400 seconds ago, which is the service time used
            // for queue A's average below.
            s.sql("INSERT INTO Candidatos (Nif, Nombre, HoraCita, Estado, Turno, Cola, NumeroTicket) VALUES ('111', 'Ayer', DATEADD(DAY, -1, NOW()), 'S', 'M', 'A', 'A-3')",
                  "INSERT INTO HistoricoCandidatos (Nif, Cola, HoraAtendido, HoraFinalizado) VALUES ('9', 'A', DATEADD(SECOND, -1400, NOW()), DATEADD(SECOND, -400, NOW()))",
                  "INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES (DATEADD(DAY, -1, NOW()), 'B', 'M')",
                  "INSERT INTO AccionesHoy (Puesto, Codigo, Turno, HoraUltimoMovimiento, Estado) VALUES ('3', 'OP1', 'M', DATEADD(DAY, -1, NOW()), '2')",
                  "UPDATE Colas SET Numero=12, Cerrada=1");
            s.proceso = null;
            s.arrancar();
            // After the restart, yesterday's candidate, slot and action are gone: Candidatos,
            // Huecos and AccionesHoy are empty, the candidate and the action appear in the history
            // tables, and every queue's counter and closed flag are back to 0.
            assertEquals("0", s.uno("SELECT COUNT(*) FROM Candidatos"));
            assertEquals("Ayer", s.uno("SELECT Nombre FROM HistoricoCandidatos WHERE Nif='111'"));
            assertEquals("0", s.uno("SELECT COUNT(*) FROM Huecos"));
            assertEquals("0", s.uno("SELECT COUNT(*) FROM AccionesHoy"));
            assertEquals("OP1", s.uno("SELECT Codigo FROM HistoricoAcciones"));
            assertEquals("0", s.uno("SELECT MAX(Numero) FROM Colas"));
            assertEquals("0", s.uno("SELECT MAX(CAST(Cerrada AS INT)) FROM Colas"));
            // 1000 s of service, plus 15 %
            assertEquals("1150", s.uno("SELECT TiempoMedio FROM Colas WHERE Cola='A'"));
        }
    }

    @Test
    void seCierraDesdeLaConsolaYDesdeUnCliente() throws Exception {
        // The console log's file name carries today's date as ddMMyyyy, so the test builds the
        // name the same way.
        String hoy = new SimpleDateFormat("ddMMyyyy").format(new Date());
        try (Servidor s = new Servidor("cierre").oficina().arrancar()) {
            s.comando("LISTAR");
            // QUIT is sent without waiting for an answer because the process exits. The LISTAR
            // before it puts the empty operator list into the log.
            s.lanzarComando("QUIT");
            assertEquals(0, s.fin(60));
            String log = Files.readString(s.dir.resolve("logs/logConsola_" + hoy + ".log"));
            assertTrue(log.contains("No hay Operadores conectados") && log.contains("Base de Datos cerrada"), log);
        }
        try (Servidor s = new Servidor("cierre").oficina().arrancar(); Servidor.Cliente c = s.cliente()) {
            // A client can also stop the server with 599cierreIncondicional. Both paths exit with
            // 0 and log the database as closed.
            c.envia("599cierreIncondicional");
            assertEquals(0, s.fin(60));
            assertTrue(Files.readString(s.dir.resolve("logs/logConsola_" + hoy + ".log")).contains("Base de Datos cerrada"));
        }
    }

    @Test
    void ejecutaElSqlGuardadoMientrasNoHabiaBaseDeDatos() throws Exception {
        try (Servidor s = new Servidor("bdlog").oficina()) {
            // BDLog.bin holds SQL statements one per line. On start they are run against the
            // database and the file is deleted.
            Files.writeString(s.dir.resolve("BDLog.bin"), "UPDATE Colas SET Descripcion='Recuperada' WHERE Cola='A'\n");
            s.arrancar();
            assertFalse(Files.exists(s.dir.resolve("BDLog.bin")));
            assertEquals("Recuperada", s.uno("SELECT Descripcion FROM Colas WHERE Cola='A'"));
        }
        try (Servidor s = new Servidor("bdlog-mal").oficina()) {
            // When the second statement fails, the first one is not kept either: Descripcion stays
            // General and the file stays in place. The start stops at a dialog and still exits
            // with 0.
            Files.writeString(s.dir.resolve("BDLog.bin"), "UPDATE Colas SET Descripcion='X'\nUPDATE NoExiste SET a=1\n");
            s.lanzar();
            s.pulsarDialogo(DIALOGO);
            assertEquals(0, s.fin(20));
            assertTrue(Files.exists(s.dir.resolve("BDLog.bin")));
            assertEquals("General", s.uno("SELECT Descripcion FROM Colas WHERE Cola='A'"));
        }
    }

    @Test
    void entraEnModoDeEmergenciaYSaleAlVolverLaTabla() throws Exception {
        try (Servidor s = new Servidor("emergencia").oficina().arrancar();
             Servidor.Cliente a = Oficina.administrador(s);
             Servidor.Cliente g = Oficina.gestor(s);
             Servidor.Cliente otra = Oficina.operador(s, "2", "OP2")) {
            Oficina.presente(s, g, "111", "A");
            // Renaming AccionesHoy makes the next operator login fail to write there. The
            // administrator is told the server is temporarily disconnected, yet the desk's 002
            // still reaches the gestor as 4073|2.
            s.sql("ALTER TABLE AccionesHoy RENAME TO AccionesAparte");
            try (Servidor.Cliente op = Oficina.operador(s, "3", "OP1")) {
                assertTrue(a.espera("120servidor|0|").contains("temporalmente desconectado"));
                op.envia("0023|OP1|0|10");
                g.espera("4073|2");
            }
            // Writes that could not reach the table are kept in BDLog.bin as SQL text.
            assertTrue(Files.readString(s.dir.resolve("BDLog.bin")).contains("INSERT INTO accionesHoy"));
            // a citizen with no times of attention yet, and one whose name has a quote
            Oficina.presente(s, g, "222", "A");
            g.envia("4121|333|D'Ors|1970-01-01 01:00:00.0|A");
            g.espera("4051|");
            a.envia("114OP7|Marta|00001");
            // the Id is the last one in memory, the active OP2's, plus one
            assertTrue(a.espera("105", "|OP7|").startsWith("1053|OP7|"));
            // meanwhile the office's database is still the one written
            s.comando("RESET CONTADORES");
            assertEquals("0", s.uno("SELECT Numero FROM Colas WHERE Cola='A'"));
            // Restoring the table lets the server recover and replay the file. The completion
            // message can come before the deletion, so the loop waits up to 50 × 200 ms, 10 s, for
            // the file to go.
            s.sql("ALTER TABLE AccionesAparte RENAME TO AccionesHoy");
            s.esperarConsola("COMPLETADA LA RECUPERACI", 90);
            // the message comes out before the file is deleted
            for (int i = 0; i < 50 && Files.exists(s.dir.resolve("BDLog.bin")); i++) {
                Thread.sleep(200);
            }
            assertFalse(Files.exists(s.dir.resolve("BDLog.bin")));
            // The replay keeps both new citizens and the quoted name intact. OP2's row stays Id 1,
            // and OP1's desk-3 row becomes Id 2 with TiempoLibre 10 from the 002 message.
            assertEquals("1", s.uno("SELECT COUNT(*) FROM Candidatos WHERE Nif='222'"));
            assertEquals("D'Ors", s.uno("SELECT Nombre FROM Candidatos WHERE Nif='333'"));
            assertEquals("2|OP2|1", s.uno("SELECT CONCAT(Puesto, '|', Codigo, '|', Estado) FROM AccionesHoy WHERE Id=1"));
            assertEquals("2|OP1|10", s.uno("SELECT CONCAT(Id, '|', Codigo, '|', TiempoLibre) FROM AccionesHoy WHERE Puesto='3'"));
            // ESTADO then names the ateneo.mv.db file inside the server directory.
            assertTrue(s.comando("ESTADO").contains(s.dir.resolve("ateneo.mv.db").toString()));
        }
    }

    @Test
    void otrosProgramasUsanLaBaseDeDatosPorSusInterfaces() throws Exception {
        try (Servidor s = new Servidor("dranovia").oficina()) {
            s.sql("SELECT 1");
            Path ini = s.dir.resolve("otro.ini");
            // A separate ini points the in-process Configuracion at the same database, giving its
            // path relative to RAIZ.
            Files.writeString(ini, "codigoCentro=00001\nServidorSql=127.0.0.1\nBaseDatos="
                    + Servidor.RAIZ.relativize(s.dir.resolve("ateneo")) + "\n");
            ServidorMain.log = Logger.getLogger("prueba");
            assertTrue(Configuracion.getConfiguracion().cargar(ini.toString()));
            IBaseDatos bd = BaseDatos.bd();
            assertNotNull(bd);
            IActualizadorBDAteneo actualizador = new ActualizadorEstructuraBD();
            // The interfaces report results differently: SQL returns the affected row count,
            // executeQuery returns the single value, abrirTabla returns a cursor, and a row from
            // abrirTablaActualizable is written back by updateRow.
            actualizador.comprobarTablas();
            assertEquals(1, bd.SQL("INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES (NOW(), 'A', 'M')"));
            assertEquals(1, bd.executeQuery("SELECT COUNT(*) FROM Huecos"));
            ResultSet rs = bd.abrirTabla("SELECT Cola FROM Colas ORDER BY Cola");
            assertTrue(rs.next());
            assertEquals("A", rs.getString(1));
            ResultSet act = bd.abrirTablaActualizable("SELECT Id, Descripcion FROM Colas WHERE Cola='B'");
            assertTrue(act.next());
            act.updateString(2, "Cambiada");
            act.updateRow();
            assertEquals("Cambiada", s.uno("SELECT Descripcion FROM Colas WHERE Cola='B'"));
            // On failure, SQL throws SQLException while abrirTabla returns null.
            assertThrows(java.sql.SQLException.class, () -> bd.SQL("UPDATE NoExiste SET a=1"));
            assertNull(bd.abrirTabla("SELECT * FROM NoExiste"));
            ((BaseDatos) bd).cerrar();
        }
    }
}
