/*
 * Tests drive a started server through Servidor.Cliente connections. Each test logs clients in
 * with the Oficina helpers, sends protocol lines with envia and waits for the expected replies
 * with espera. It then checks the Candidatos table and related tables with s.uno. The main flow
 * follows one citizen from registration by the gestor, through the call, the wait and attendance
 * at a desk, to the end, with several clients watching the same events. hueco inserts a gap and
 * has the server reread it, and esperaEstado polls the state of ticket A-1; both are shared with
 * the other tests.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;

import static servidor.Oficina.*;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Reception (gestor) jobs, messages 4xx, and the way a citizen is called. */
class GestorTest {

    @Test
    void unCiudadanoEsLlamadoYAtendido() throws Exception {
        // Resources close in reverse order, so every client disconnects before the server is
        // stopped. The monitor is opened with automatic replies to 204 and 210, and the desk logs
        // in as OP1 on desk 3.
        try (Servidor s = new Servidor("flujo").oficina().arrancar();
             Servidor.Cliente monitor = s.cliente().responde("204", "210").envia("201Sala1");
             Servidor.Cliente admin = s.cliente().envia("101Ana");
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            admin.espera("101");
            monitor.espera("404FIN_REGISTROS");
            // The first citizen of queue A gets ticket A-1, which the 405 reply carries and the
            // later queries look up by NumeroTicket. Right after registration its Estado is P.
            g.envia("4121|12345678Z|Pedro|1970-01-01 01:00:00.0|A");
            String nuevo = g.espera("405");
            assertTrue(nuevo.contains("|A-1|"), nuevo);
            assertEquals("P", s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'"));
            // 4021|true puts the office in automatic mode, which the administrator sees as
            // 110Automatico. The call that follows comes with no 404 from the gestor.
            g.envia("4021|true");
            g.espera("110Automatico");
            op.envia("0023|OP1|0|0");
            // Up to 20 s is allowed for the call. The reply starts with the citizen's nif and
            // name, and the same call gives the monitor a 202, the gestor 4073|3, the
            // administrator a 102 and the ticket the state D.
            String llamada = op.espera("002", 20);
            assertTrue(llamada.startsWith("00212345678Z|Pedro|"), llamada);
            monitor.espera("202");
            g.espera("4073|3");
            admin.espera("102");
            assertEquals("D", s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'"));
            String id = s.uno("SELECT Id FROM Candidatos WHERE NumeroTicket='A-1'");
            // the desk waits, then attends
            op.envia("0053|OP1|0|10");
            // No reply confirms the TiempoLibre of 10 sent in 0053, so the test polls AccionesHoy
            // until it reads 10.
            espera(s, "SELECT TiempoLibre FROM AccionesHoy WHERE Puesto='3'", "10");
            op.envia("0033|OP1|" + id);
            // Attending with 0033 and the candidate id gives the monitor exactly 2033 and the
            // gestor 4073|4. The Estado of A-1 then becomes A, which esperaEstado polls for.
            assertEquals("2033", monitor.espera("203"));
            g.espera("4073|4");
            esperaEstado(s, "A");
            // 0043 with the id and a time of 60 closes the attendance; the end state is Estado S
            // with HoraFinalizado filled.
            op.envia("0043|OP1|" + id + "|60|1|0|0|0|0");
            esperaEstado(s, "S");
            assertNotNull(s.uno("SELECT HoraFinalizado FROM Candidatos WHERE NumeroTicket='A-1'"));
        }
    }

    /** A gap of queue B, minutos from now, loaded by the running server: "yyyy-mm-dd hh:mm:00.0". */
    static String hueco(Servidor s, int minutos) throws Exception {
        return hueco(s, minutos, "B");
    }

    static String hueco(Servidor s, int minutos, String cola) throws Exception {
        // The time is cut to whole minutes since the epoch, minutos is added, and the result is
        // turned back into milliseconds, so the gap lies on a minute boundary. For example, at
        // 125000 ms with minutos 60: 125000/60000 = 2, plus 60 is 62, and 62 times 60000 is
        // 3720000. Timestamp.toString then writes the seconds as 00.0.
        String hora = new Timestamp((System.currentTimeMillis() / 60000 + minutos) * 60000).toString();
        // The gap uses turno M. RELEER comes after the insert, and the returned text is the hour
        // the tests send and compare in later messages.
        s.sql("INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES ('" + hora + "', '" + cola + "', 'M')");
        s.comando("RELEER");
        return hora;
    }

    @Test
    void enColaDeCitaPreviaOcupaElHuecoOContesta416YReserva() throws Exception {
        try (Servidor s = new Servidor("ge-huecos").oficina().arrancar()) {
            // Two gaps of queue B, 60 and 61 minutes ahead.
            String hora = hueco(s, 60);
            String otra = hueco(s, 61);
            try (Servidor.Cliente g = gestor(s); Servidor.Cliente g2 = gestor(s)) {
                // Registering 111 at the gap's hour tells the other gestor with a 417 ending in 1,
                // while the sender gets its own 4051| record.
                g.envia("4121|111|Pedro|" + hora + "|B");
                assertEquals("417B|" + hora + "|1", g2.espera("417"));
                g.espera("4051|");
                // A second registration at a taken hour is refused with 416 plus the hour and
                // queue, and no Candidatos row is made for 222.
                g.envia("4121|222|Rosa|" + hora + "|B");
                assertEquals("416" + hora + "|B", g.espera("416"));
                assertEquals("0", s.uno("SELECT COUNT(*) FROM Candidatos WHERE Nif='222'"));
                // 4161 books the other gap. The second gestor gets the record as 4050| and the
                // sender a 418. Both Huecos rows are then gone, and 333 has an Estado of a single
                // space.
                g.envia("4161|333|Luis|" + otra + "|B");
                assertTrue(g2.espera("4050|").contains("|333|Luis|"));
                assertTrue(g.espera("418").contains("|333|Luis|"));
                assertEquals("0", s.uno("SELECT COUNT(*) FROM Huecos"));
                assertEquals(" ", s.uno("SELECT Estado FROM Candidatos WHERE Nif='333'"));
            }
        }
    }

    @Test
    void llamaAlSiguienteYEnviaUnoAUnaMesa() throws Exception {
        try (Servidor s = new Servidor("ge-manual").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2")) {
            // Two present citizens in queue A, 111 first. Only 222's id is kept, for the direct
            // send below.
            presente(s, g, "111", "A");
            String id = presente(s, g, "222", "A");
            // 0023 without extra fields frees desk 3. The gestor's 403 then calls the next in the
            // queue, which is 111, the earlier one.
            op.envia("0023|OP1");
            g.espera("4073|2");
            g.envia("403");
            op.espera("002111|");
            // llamar sends 222 by id to desk 4 with 404, and its state afterwards is D.
            llamar(g, op2, "4", "OP2", id, "222");
            assertEquals("D", s.uno("SELECT Estado FROM Candidatos WHERE Id=" + id));
            // an hour sent without its date counts as none
            g.envia("4121|555|Rosa|10:30|A");
            // The record still arrives as 4051| with the nif and name.
            assertTrue(g.espera("4051|").contains("|555|Rosa|"));
        }
    }

    @Test
    void cambiaEstadoColaYMesaDeUnCandidato() throws Exception {
        try (Servidor s = new Servidor("ge-cambia").oficina().arrancar();
             Servidor.Cliente g = gestor(s)) {
            // A booking for 333 on a queue A gap 30 minutes ahead, answered with 418. It is the
            // row the reservation step at the end takes up.
            g.envia("4161|333|Luis|" + hueco(s, 30, "A") + "|A");
            g.espera("418");
            g.envia("4121|111|Pedro|1970-01-01 01:00:00.0|A");
            // substring(5) drops the 4051| prefix, and the split limit of -1 keeps trailing empty
            // fields, so the rejoined record has as many fields as the server sent. reg[0] is the
            // Id used in the queries.
            String[] reg = g.espera("4051|").substring(5).split("\\|", -1);
            reg[4] = "X";
            // 4131 sends the record back with field 4 set to X. The server answers 406 with the
            // id, and the stored Estado becomes X.
            g.envia("4131|" + String.join("|", reg));
            assertTrue(g.espera("406" + reg[0] + "|").contains("|X|"));
            assertEquals("X", s.uno("SELECT Estado FROM Candidatos WHERE Id=" + reg[0]));
            reg[4] = "P";
            reg[12] = "B";
            reg[19] = "5";
            // 4141 sends the record with field 4 back to P, field 12 set to B and field 19 set to
            // 5. This changes Cola to B and Mesa to 5, as the queries check.
            g.envia("4141|" + String.join("|", reg));
            g.espera("406" + reg[0] + "|");
            assertEquals("B", s.uno("SELECT Cola FROM Candidatos WHERE Id=" + reg[0]));
            assertEquals("5", s.uno("SELECT Mesa FROM Candidatos WHERE Id=" + reg[0]));
            // a reservation (no ticket) that comes to P gets a new ticket
            g.envia("411");
            // The list asked for with 411 arrives as 403 lines. The one holding |333| is the
            // reservation, split after its three-character code.
            String[] r = g.espera("403", "|333|").substring(3).split("\\|", -1);
            r[4] = "P";
            // Fields 5 and 8 take the value of field 3, and the state is set to P. The reply
            // carries A-2 because A-1 went to 111 earlier in this test.
            r[5] = r[3];
            r[8] = r[3];
            g.envia("4131|" + String.join("|", r));
            assertTrue(g.espera("4051|").contains("|A-2|"));
        }
    }

    @Test
    void daLasTablasQuePide() throws Exception {
        // The server is created without starting, so the room, the desk and the history row are in
        // place when arrancar runs.
        try (Servidor s = new Servidor("ge-tablas").oficina()) {
            s.sql("INSERT INTO SalasAtencion VALUES (1, 'Planta baja')", "INSERT INTO puestos (puesto, IdSalaAtencion) VALUES ('3', 1)",
                  "INSERT INTO HistoricoCandidatos (Nif, Nombre, Estado, NumeroTicket, Cola) VALUES ('999', 'Ayer', 'S', 'A-5', 'A')");
            s.arrancar();
            String hora = hueco(s, 60);
            try (Servidor.Cliente g = gestor(s); Servidor.Cliente m = monitor(s)) {
                presente(s, g, "111", "A");
                g.envia("411");
                assertEquals("4021", g.espera("402"));
                assertTrue(g.espera("403").contains("|111|Pedro|"));
                // 411 gives the mode as 4021, then the queue as 403 lines and the gaps as 409
                // lines, ending with 409FIN_REGISTROS. The gap line holds the hour from hueco,
                // queue B and turno M.
                assertTrue(g.espera("409").contains("|" + hora + "|B|M"));
                g.espera("409FIN_REGISTROS");
                g.envia("406");
                // 406 gives the room the monitor client joined with, Sala1. 417 answers room 1
                // with its description and desk 3 with its room.
                assertEquals("413Sala1|", g.espera("413"));
                g.envia("417");
                assertEquals("4241>Planta baja", g.espera("424"));
                assertEquals("4253>1", g.espera("425"));
                // 415 with a nif answers 111 with the row inserted into HistoricoCandidatos before
                // start.
                g.envia("415999");
                assertTrue(g.espera("111").contains("|999|Ayer|"));
            }
        }
    }

    @Test
    void mensajesAAdministradoresYMesasYHora() throws Exception {
        try (Servidor s = new Servidor("ge-mensajes").oficina().arrancar();
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2")) {
            // 420 reaches the administrator with the same text under code 120.
            g.envia("420gestor1|x|hola admin");
            assertEquals("120gestor1|x|hola admin", a.espera("120"));
            // 421 to desk 3 reaches only that desk, without the desk field, and op2 sees no 021
            // within 1 s. 423 reaches both desks with NoRetorno in place of the sender.
            g.envia("421gestor1|3|hola mesa");
            assertEquals("021gestor1|hola mesa", op.espera("021"));
            assertNull(op2.busca("021", 1));
            g.envia("423gestor1|x|hola todos");
            assertEquals("021NoRetorno|hola todos", op.espera("021"));
            assertEquals("021NoRetorno|hola todos", op2.espera("021"));
            // 4223 gives desk 3 a 022.
            g.envia("4223");
            op.espera("022");
            // The console command HORA gives the gestor a 426. Its answer 4261|10:00:00 shows up
            // on the console within 10 s.
            s.comando("HORA");
            g.espera("426");
            g.envia("4261|10:00:00");
            s.esperarConsola("|10:00:00", 10);
        }
    }

    @Test
    void guardaSusMensajesYSeVaAlDesconectarse() throws Exception {
        try (Servidor s = new Servidor("ge-guarda").oficina().arrancar()) {
            // The gestor is kept out of try-with-resources because it is closed partway through
            // the test.
            Servidor.Cliente g = gestor(s);
            // The whole 402 line is stored in mensajesGestores under the gestor G1, the name
            // gestor() logs in with.
            g.envia("4021|false");
            g.espera("110Manual");
            espera(s, "SELECT mensaje FROM mensajesGestores WHERE codigo=402", "4021|false");
            assertEquals("G1", s.uno("SELECT gestor FROM mensajesGestores"));
            g.close();
            s.esperarConsola("Gestor desconectado", 10);
            // After the disconnection, LISTAR GEST reports that no gestor is connected.
            String lista = s.comando("LISTAR GEST");
            assertTrue(lista.contains("No hay Gestores conectados"), lista);
        }
    }

    static void esperaEstado(Servidor s, String estado) throws Exception {
        // Polls up to 50 times at 200 ms, 10 s in all, then asserts once more so that a failure
        // shows the last state read. Only ticket A-1 is looked at.
        for (int i = 0; i < 50 && !estado.equals(s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'")); i++) {
            Thread.sleep(200);
        }
        assertEquals(estado, s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'"));
    }
}
