/*
 * Tests log desks in with 001 lines and drive them through a running server. They check the
 * replies to the desk, what the gestor and administrator clients are told, and the Candidatos,
 * AccionesHoy, Operadores and Productos tables. They cover login and refused logins, ending and
 * pausing an attendance, sending a citizen to another queue, queue summaries, the auto-send queue,
 * gaps and other desks, stored data, messages, and disconnection. Where the server sends no reply
 * to wait for, the test polls the database with espera.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;
import static servidor.Oficina.*;

import org.junit.jupiter.api.Test;

/** Operator desk jobs, messages 0xx. */
class OperadorTest {

    @Test
    void entraYSeRechazanMesasYCodigosNoValidos() throws Exception {
        // Desk 7 with code op1 logs in without the Oficina helper, so each line the login produces
        // can be checked.
        try (Servidor s = new Servidor("op-entra").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente op = s.cliente().envia("0017|op1|0|3.0")) {
            // The desk gets 001 with the administrator's name Ana, then the two lists up to their
            // FIN_REGISTROS lines. The gestor gets 4077|1|Ana and the administrator 108op1 with
            // A1000-B1000.
            assertEquals("001Ana|1| ", op.espera("001"));
            op.espera("027FIN_REGISTROS");
            op.espera("404FIN_REGISTROS");
            assertEquals("4077|1|Ana", g.espera("4077"));
            assertEquals("108op1|A1000-B1000| ", a.espera("108op1"));
            a.espera("102", "|7|op1|");
            // Desk 7 exists in puestos after the login.
            assertEquals("1", s.uno("SELECT COUNT(*) FROM puestos WHERE puesto='7'"));
            // Each bad login runs on its own connection, closed before the next. Desk 0, desk X
            // and desk 7, already taken by op1, are refused with 010; NOSE and OP1 on desk 8 are
            // refused with 011. espera("01") accepts either code.
            for (String[] caso : new String[][]{{"0010|OP2|0", "010"}, {"001X|OP2|0", "010"}, {"0017|OP2|0", "010"},
                    {"0018|NOSE|0", "011"}, {"0018|OP1|0", "011"}}) {
                try (Servidor.Cliente otro = s.cliente().envia(caso[0])) {
                    assertTrue(otro.espera("01").startsWith(caso[1]), caso[0]);
                }
            }
        }
    }

    @Test
    void quedaLibreTerminaYVuelveDelDescanso() throws Exception {
        try (Servidor s = new Servidor("op-libre").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            String id = presente(s, g, "111", "A");
            llamar(g, op, "3", "OP1", id, "111");
            // 0043 ends the called citizen's attendance. Estado becomes S, HoraFinalizado is set,
            // and the gestor gets a 406 with |S|.
            op.envia("0043|OP1|" + id + "|60|1");
            espera(s, "SELECT Estado FROM Candidatos WHERE Id=" + id, "S");
            assertNotNull(s.uno("SELECT HoraFinalizado FROM Candidatos WHERE Id=" + id));
            assertTrue(g.espera("406" + id + "|").contains("|S|"));
            // 0133 shows desk 3 as 5 to the gestor. 0073 with 30 brings it back to 2, which is
            // also written to AccionesHoy.
            op.envia("0133|OP1");
            g.espera("4073|5");
            op.envia("0073|OP1|0|30");
            g.espera("4073|2");
            espera(s, "SELECT Estado FROM AccionesHoy WHERE Puesto='3'", "2");
        }
    }

    @Test
    void sigueConUnaCitaVinculada() throws Exception {
        try (Servidor s = new Servidor("op-vinculada").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            String id = presente(s, g, "111", "A");
            llamar(g, op, "3", "OP1", id, "111");
            // 0153 in place of 0043 also ends in S, with the gestor seeing desk 3 at 4.
            op.envia("0153|OP1|" + id + "|60|1");
            g.espera("4073|4");
            espera(s, "SELECT Estado FROM Candidatos WHERE Id=" + id, "S");
        }
    }

    @Test
    void reenviaAOtraColaYPresentaUnaSegundaCita() throws Exception {
        try (Servidor s = new Servidor("op-reenvia").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            String id = presente(s, g, "111", "A");
            // 0213 sends the present citizen to queue B. The gestor gets 405-1| with A-1 and B,
            // and the new row in B has a CodigoGestor ending in *.
            op.envia("0213|OP1|B|" + id);
            String reenvio = g.espera("405-1|");
            assertTrue(reenvio.contains("|A-1|B|"), reenvio);
            espera(s, "SELECT COUNT(*) FROM Candidatos WHERE Nif='111' AND Cola='B' AND CodigoGestor LIKE '%*'", "1");
            // A booked citizen in B with an Estado of one space is inserted directly and picked up
            // with RELEER. 0263 with ticket B-7 presents it, so its Estado turns to P.
            s.sql("INSERT INTO Candidatos (Nif, Nombre, HoraCita, Estado, Turno, Cola, HoraCalculada, HoraPresente, HoraCalculada2, HoraPresente2) "
                    + "VALUES ('333', 'Rosa', NOW(), ' ', 'M', 'B', NOW(), NOW(), NOW(), NOW())");
            s.comando("RELEER");
            String idCita = s.uno("SELECT Id FROM Candidatos WHERE Nif='333'");
            op.envia("0263|OP1|B-7|" + idCita);
            assertTrue(g.espera("405-1|").contains("|B-7|"));
            espera(s, "SELECT Estado FROM Candidatos WHERE Id=" + idCita, "P");
        }
    }

    @Test
    void resumenYEstadoDeColas() throws Exception {
        try (Servidor s = new Servidor("op-resumen").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            presente(s, g, "111", "A");
            op.envia("0283|OP1");
            // With default settings, 028 answers with the summary, starting A=1= for the one
            // citizen, and 030 answers SIN INFORMACION.
            assertTrue(op.espera("004").startsWith("004A=1="));
            op.envia("0303|OP1");
            assertEquals("026SIN INFORMACION", op.espera("026"));
            // The new values go to the file with escribirIni, and a 512 is sent from a bare
            // connection. The 1 s pause comes before the next 028.
            s.ini.put("contestarResumenColasOpe", "no");
            s.ini.put("enviarEstadoAOperadores", "si");
            s.escribirIni();
            try (Servidor.Cliente c = s.cliente()) {
                c.envia("512");
            }
            Thread.sleep(1000);
            op.envia("0283|OP1");
            assertEquals("004CerrarBoton", op.espera("004"));
            op.envia("0303|OP1");
            // Now 028 gives CerrarBoton, and 030 gives the queues with their descriptions.
            assertEquals("026A>General|B>Cita previa", op.espera("026"));
            // a desk that confirms its break no longer counts for its queues
            op.envia("0273|OP1");
            op.envia("0303|OP1");
            assertEquals("026", op.espera("026"));
        }
    }

    @Test
    void seDaUnTiqueEnLaColaDeAutoenvio() throws Exception {
        try (Servidor s = new Servidor("op-autoenvio").oficina()) {
            // Queue Z and the two ini values go in before arrancar.
            s.sql("INSERT INTO Colas (Cola, Descripcion, CodigoEstadistico) VALUES ('Z', 'Autoenvio', '0')");
            s.ini.put("autoenvioColaCero", "si");
            s.ini.put("ColaAutoenvio", "Z");
            s.arrancar();
            try (Servidor.Cliente g = gestor(s); Servidor.Cliente op = operador(s, "3", "OP1")) {
                // A 033 before the desk has freed itself is refused with 028XX.
                op.envia("0333|OP1|999|Juan");
                assertEquals("028XX", op.espera("028"));
                op.envia("0023|OP1");
                g.espera("4073|2");
                // Once the desk is free, 033 gives the nif ticket Z-1, reported as 405_|, and desk
                // 3 gets the call.
                op.envia("0333|OP1|999|Juan");
                assertTrue(g.espera("405_|").contains("|Z-1|"));
                op.espera("002999|Juan|");
                // called, not yet attended: a second one is refused
                op.envia("0333|OP1|888|Rosa");
                assertEquals("028XX", op.espera("028"));
                assertEquals("0", s.uno("SELECT COUNT(*) FROM Candidatos WHERE Nif='888'"));
            }
        }
    }

    @Test
    void pideDevuelveHuecosYPideOperadores() throws Exception {
        try (Servidor s = new Servidor("op-huecos").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2")) {
            // Before any gap is offered, 034 for B answers 030B.
            op.envia("0343|OP1|B");
            assertEquals("030B", op.espera("030"));
            // An hour from now as yyyy-mm-dd hh:mm:00, built from the first 16 characters of the
            // Timestamp text plus :00. The turno is M if ESTADO mentions Mañana, otherwise T.
            String hora = new java.sql.Timestamp(System.currentTimeMillis() + 3600_000L).toString().substring(0, 16) + ":00";
            String turno = s.comando("ESTADO").contains("Mañana") ? "M" : "T";
            // 035 offers that gap: the gestor's 419 ends in >1, and the desk gets 0313>OP1. A new
            // 034 then returns the gap as 029 with the hour followed by .0, while the gestor gets
            // 417B|.
            op.envia("0353|OP1|B|" + turno + "|" + hora);
            assertTrue(g.espera("419B|" + turno + "|").endsWith(">1"));
            assertEquals("0313>OP1", op.espera("031"));
            op.envia("0343|OP1|B");
            assertEquals("029B|" + turno + "|" + hora + ".0", op.espera("029"));
            g.espera("417B|");
            // 0363 for queue A lists both desks, 3>OP1 and 4>OP2.
            op.envia("0363|OP1|A");
            assertEquals("0313>OP1|4>OP2", op.espera("031"));
        }
    }

    @Test
    void guardaProductosNotasYCategorias() throws Exception {
        try (Servidor s = new Servidor("op-datos").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            String id = presente(s, g, "111", "A");
            // None of the four messages has a reply to wait for, so each value is polled in its
            // table afterwards.
            op.envia("0223|OP1|111|Renta|datos de la renta");
            op.envia("0373|OP1|" + id + "|una nota");
            op.envia("0313|OP1|1-2");
            op.envia("0323|OP1|" + id + "|9");
            espera(s, "SELECT datos FROM Productos WHERE nif='111'", "datos de la renta");
            espera(s, "SELECT Notas FROM Candidatos WHERE Id=" + id, "una nota");
            espera(s, "SELECT FavEstadisticas FROM Operadores WHERE Codigo='OP1'", "1-2");
            espera(s, "SELECT CodigoEstadistico FROM Candidatos WHERE Id=" + id, "9");
        }
    }

    @Test
    void mensajesAAdministradoresYGestoresYSuAcuse() throws Exception {
        try (Servidor s = new Servidor("op-mensajes").oficina().arrancar();
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2")) {
            // The administrator gets 120 with the desk, code and text, and the gestor gets 421 in
            // the same form.
            op.envia("0203|OP1|hola admin");
            assertEquals("1203|OP1|hola admin", a.espera("120"));
            op.envia("0253|OP1|hola gestor");
            assertEquals("4213|OP1|hola gestor", g.espera("421"));
            // 024 to gestor1 gives the gestor a 422, and 024 to administrador1 gives the
            // administrator a 122. From desk 4, 024 to 3 gives desk 3 a 022.
            op.envia("0243|OP1|gestor1");
            g.espera("422");
            op.envia("0243|OP1|administrador1");
            a.espera("122");
            op.envia("0244|OP2|3");
            op.espera("022");
        }
    }

    @Test
    void seDesconectaYSeApaganLosFantasmas() throws Exception {
        try (Servidor s = new Servidor("op-desconecta").oficina().arrancar();
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente fantasma = operador(s, "4", "OP2")) {
            // This desk is kept out of try-with-resources because it is closed partway through.
            Servidor.Cliente op = operador(s, "3", "OP1");
            g.espera("4073|1");
            // the connection is tied to its desk once the login has been handled
            Thread.sleep(500);
            // Closing it makes the gestor see desk 3 at 0 and the administrator get a 102 for 3
            // and OP1, and AccionesHoy records 0.
            op.close();
            g.espera("4073|0");
            assertTrue(a.espera("102", "|0| |").contains("|3|OP1|"));
            espera(s, "SELECT Estado FROM AccionesHoy WHERE Puesto='3'", "0");
            // the other desk says nothing for over a minute
            assertTrue(fantasma.espera("080", 90).startsWith("080Presunta desconex"));
            // After the 080, the gestor sees desk 4 at 0 within 20 s.
            g.espera("4074|0", 20);
        }
    }
}
