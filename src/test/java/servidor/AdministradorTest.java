/*
 * Drives a running server through administrator clients and checks the replies, broadcasts and
 * database rows that each three-digit message produces. Each test starts its own server, usually
 * seeded with oficina(), and opens clients through the Oficina helpers or by sending a login line
 * by hand. Try-with-resources closes the clients before the server. Replies are matched by prefix
 * with espera, database effects are read back with uno or waited on with espera on a query, and
 * order checks use indice on every line a client has received.
 */
package servidor;

import static org.junit.jupiter.api.Assertions.*;
import static servidor.Oficina.*;

import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Administrator jobs, messages 1xx. */
class AdministradorTest {

    @Test
    void entraYRecibeLasTablasEnOrden() throws Exception {
        // A RangoHuecos row is added and RELEER is issued before any administrator connects, so
        // the login burst must already carry the 126A>B line built from it.
        try (Servidor s = new Servidor("ad-entra").oficina().arrancar()) {
            s.sql("INSERT INTO RangoHuecos (Origen, Destino) VALUES ('A', 'B')");
            s.comando("RELEER");
            // OP1 at desk 3 connects first, so the administrator's burst also has to include lines
            // about that operator. The administrator logs in by sending 101 and a name rather than
            // through a helper.
            try (Servidor.Cliente op = operador(s, "3", "OP1"); Servidor.Cliente a = s.cliente().envia("101Ana")) {
                // The exact login answer ties the session to the loopback host, the ateneo
                // database and centre 00001, joined with pipes.
                String fin = a.espera("101", 30);
                assertEquals("1011|127.0.0.1|ateneo|00001", fin);
                // Each prefix must sit strictly after the one before it. indice returns -1 for a
                // missing prefix, and -1 is never greater than anterior (which starts at -1), so
                // any missing line fails as well as any line out of order.
                String[] orden = {"1051|OP1|Ana|", "114", "4041|A|", "404FIN_REGISTROS", "102", "107", "103", "110Manual", "126A>B"};
                int anterior = -1;
                for (String linea : orden) {
                    int i = indice(a.todas, linea);
                    assertTrue(i > anterior, linea + " after the one before it in " + a.todas);
                    anterior = i;
                }
                // the capabilities go while the queues are being sent
                int capacidades = indice(a.todas, "108OP1|A1000-B1000");
                // The 108 line for OP1 must fall strictly after the 114 line and strictly before
                // the 102 line.
                assertTrue(capacidades > indice(a.todas, "114") && capacidades < indice(a.todas, "102"), a.todas.toString());
            }
        }
    }

    /**
     * Linear scan that returns the position of the first line starting with prefijo, or -1 if
     * there is none. Only the first match counts, so later repeats of the same prefix are ignored.
     */
    static int indice(java.util.List<String> lineas, String prefijo) {
        for (int i = 0; i < lineas.size(); i++) {
            if (lineas.get(i).startsWith(prefijo)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void elResumenDejaFueraUnaColaQuitada() throws Exception {
        try (Servidor s = new Servidor("ad-quitada").oficina().arrancar(); Servidor.Cliente g = gestor(s)) {
            // Queue A gets a citizen before its row is deleted and the tables are re-read. The
            // administrator that connects afterwards must get a 103 summary that lists B with 0
            // and has no A entry at all.
            presente(s, g, "111", "A");
            s.sql("DELETE FROM Colas WHERE Cola='A'");
            s.comando("RELEER");
            try (Servidor.Cliente a = administrador(s)) {
                String resumen = a.espera("103");
                assertTrue(resumen.contains("B=0=") && !resumen.contains("A="), resumen);
            }
        }
    }

    @Test
    void pasaAAutomaticoSoloConMonitores() throws Exception {
        try (Servidor s = new Servidor("ad-auto").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente a = administrador(s)) {
            // With no monitor connected, the first 105 is refused with a reply naming Monitores,
            // and the gestor gets a 412. Once a monitor client is open, the same request gives
            // 110Automatico to both the administrator and the gestor.
            a.envia("105");
            assertEquals("110Manual|Monitores", a.espera("110Manual|"));
            g.espera("412");
            try (Servidor.Cliente m = monitor(s)) {
                a.envia("105");
                a.espera("110Automatico");
                g.espera("110Automatico");
            }
        }
    }

    @Test
    void buscaTiquesHoyYEnElHistoricoYLasNotas() throws Exception {
        try (Servidor s = new Servidor("ad-busca").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente a = administrador(s)) {
            // One ticket exists only in HistoricoCandidatos and another is issued today through
            // presente. 107 searches today's tickets by ticket (A-1) or NIF, 106 searches the
            // history, and an unknown value gets 111TIQUE NO ENCONTRADO from either.
            s.sql("INSERT INTO HistoricoCandidatos (Nif, Nombre, Estado, NumeroTicket, Cola) VALUES ('123456789', 'Ayer', 'S', 'A-5', 'A')");
            String id = presente(s, g, "987654321", "A");
            // The note is written straight into the table so that 131 for table Candidatos and
            // this Id can return it. The 127 reply joins NIF, Id and note with ##.
            s.sql("UPDATE Candidatos SET Notas='nota de prueba' WHERE Id=" + id);
            a.envia("107A-1");
            assertTrue(a.espera("111").contains("|987654321|Pedro|"));
            a.envia("107987654321");
            assertTrue(a.espera("111").contains("|A-1|"));
            a.envia("107Z-9");
            assertEquals("111TIQUE NO ENCONTRADO", a.espera("111"));
            a.envia("106123456789");
            assertTrue(a.espera("111").contains("|Ayer|"));
            a.envia("106000");
            assertEquals("111TIQUE NO ENCONTRADO", a.espera("111"));
            a.envia("131Candidatos|" + id);
            assertEquals("127987654321##" + id + "##nota de prueba", a.espera("127"));
        }
    }

    @Test
    void cambiaCapacidadesConectadoYDesconectado() throws Exception {
        try (Servidor s = new Servidor("ad-capacidades").oficina().arrancar();
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente a2 = administrador(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            // 108 with operator, capacity string and suplencias is echoed to the other
            // administrator and stored: Capacidad and Favoritas become B and Suplencias A.
            a.envia("108OP1|B1001|A");
            a2.espera("108OP1|B1001|A");
            // Capacidad is waited on rather than read once, so the check does not depend on when
            // the write lands relative to the echo.
            espera(s, "SELECT Capacidad FROM Operadores WHERE Codigo='OP1'", "B");
            assertEquals("B", s.uno("SELECT Favoritas FROM Operadores WHERE Codigo='OP1'"));
            assertEquals("A", s.uno("SELECT Suplencias FROM Operadores WHERE Codigo='OP1'"));
            // away: kept for the next login
            a.envia("108OP2|B1000");
            // OP2 is not connected, so the change is only echoed at first. When OP2 logs in, the
            // stored value is sent again with a blank suplencias field.
            a2.espera("108OP2|B1000");
            try (Servidor.Cliente op2 = operador(s, "4", "OP2")) {
                a2.espera("108OP2|B1000| ");
                // neither desk takes queue A any more
                op2.envia("0364|OP2|A");
                assertEquals("031", op2.espera("031"));
            }
        }
    }

    @Test
    void cierraColasCambiaUmbralYDaDeAltaOperadores() throws Exception {
        try (Servidor s = new Servidor("ad-colas").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            // 109 with queue, flag and text closes queue A. Gestores get it as 415, the operator
            // and the administrator get A's row again as a 4041|A| line carrying the text, a new
            // 103 summary follows, and Colas.Cerrada is stored as 1.
            a.envia("109A|si|Cerrada por hoy");
            assertEquals("415A|si|Cerrada por hoy", g.espera("415"));
            assertTrue(op.espera("404", "Cerrada por hoy").startsWith("4041|A|"));
            assertTrue(a.espera("404", "Cerrada por hoy").startsWith("4041|A|"));
            a.espera("103");
            assertEquals("1", s.uno("SELECT CAST(Cerrada AS INT) FROM Colas WHERE Cola='A'"));
            // 113 sets A's UmbralSuplencia to 3, and the queue row sent back contains |3|.
            a.envia("113A|3");
            a.espera("404", "|3|");
            assertEquals("3", s.uno("SELECT UmbralSuplencia FROM Colas WHERE Cola='A'"));
            // 114 adds operator OP7 named Marta. The new row comes back in a 105 line and is
            // written to Operadores.
            a.envia("114OP7|Marta|00002");
            assertTrue(a.espera("105", "|OP7|").contains("|OP7|Marta|"));
            assertEquals("Marta", s.uno("SELECT Nombre FROM Operadores WHERE Codigo='OP7'"));
        }
    }

    @Test
    void generaOcupaYMuestraHuecosYRangos() throws Exception {
        try (Servidor s = new Servidor("ad-huecos").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente a = administrador(s)) {
            // 115 generates slots for queue B, turn M, from 09:00 to 10:00 every 30 minutes with 2
            // per time. Two times of 2 slots each give the 4 rows counted in Huecos, and gestores
            // get a 419 listing each time with its count.
            a.envia("115B|M|2030-01-02 09:00:00|2030-01-02 10:00:00|30|2");
            assertEquals("419B|M|09:00>2|09:30>2", g.espera("419"));
            espera(s, "SELECT COUNT(*) FROM Huecos", "4");
            // 116 takes one 09:00 slot of B, so the next 117 view shows 09:00>1 while 09:30 still
            // has 2.
            a.envia("116B|2030-01-02 09:00:00.0|1");
            assertEquals("417B|2030-01-02 09:00:00.0|1", g.espera("417"));
            a.envia("117B|M");
            assertEquals("113B|M|09:00>1|09:30>2", a.espera("113"));
            // A negative count removes slots. Applying -2 at 09:30 empties that time: gestores get
            // a 417 carrying 2, and 09:30 drops out of the 113 list.
            a.envia("115B|M|2030-01-02 09:30:00|2030-01-02 10:00:00|30|-2");
            assertEquals("417B|2030-01-02 09:30:00.0|2", g.espera("417"));
            a.envia("117B|M");
            assertEquals("113B|M|09:00>1", a.espera("113"));
            // 128A>B stores a range from A to B. It is echoed as 126 to the administrator and 427
            // to gestores, and afterwards 117 for A lists B's one remaining 09:00 slot.
            a.envia("128A>B");
            assertEquals("126A>B", a.espera("126"));
            assertEquals("427A>B", g.espera("427"));
            assertEquals("B", s.uno("SELECT Destino FROM RangoHuecos WHERE Origen='A'"));
            a.envia("117A|M");
            assertEquals("113A|M|09:00>1", a.espera("113"));
            // 128 with nothing after it clears RangoHuecos and answers a bare 126.
            a.envia("128");
            assertEquals("126", a.espera("126"));
            assertEquals("0", s.uno("SELECT COUNT(*) FROM RangoHuecos"));
        }
    }

    @Test
    void accionesNotificacionesYPresentes() throws Exception {
        try (Servidor s = new Servidor("ad-listas").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente a = administrador(s)) {
            // With a citizen present and OP1 at desk 3: 112 gives a 102 list naming the desk, 126
            // gives 124, and 127 gives a 125 list whose first entry is ticket A-1 for Pedro.
            presente(s, g, "111", "A");
            a.envia("112");
            assertTrue(a.espera("102").contains("|3|OP1|"));
            a.envia("126");
            a.espera("124");
            a.envia("127");
            assertTrue(a.espera("125").startsWith("125 1|A|A-1|111|Pedro|"));
        }
    }

    @Test
    void mensajesEntreAdministradoresMesasYGestores() throws Exception {
        try (Servidor s = new Servidor("ad-mensajes").oficina().arrancar();
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1");
             Servidor.Cliente op2 = operador(s, "4", "OP2");
             Servidor.Cliente a = administrador(s);
             Servidor.Cliente b = s.cliente().envia("101Bea")) {
            // A second administrator logs in by hand as Bea, so there is a named recipient for the
            // 125 reply further down.
            b.espera("101", 30);
            // 120 to a single desk carries the sender's name; sent to desks 3,4 the operators see
            // NoRetorno in its place. 121 reaches gestores as 420, and 123 reaches the desks too.
            a.envia("120administrador1|3|hola mesa");
            assertEquals("020administrador1|hola mesa", op.espera("020"));
            a.envia("120administrador1|3,4|hola mesas");
            assertEquals("020NoRetorno|hola mesas", op2.espera("020"));
            a.envia("121administrador1|x|hola gestores");
            assertEquals("420administrador1|hola gestores", g.espera("420"));
            a.envia("123x|x|hola todos");
            assertEquals("020NoRetorno|hola todos", op.espera("020", "todos"));
            // 1241 yields a 123 list naming Bea, and 125 addressed to Bea reaches her as a 120
            // from administrador1. 1223 makes desk 3 receive 022.
            a.envia("1241");
            assertTrue(a.espera("123").contains("Bea"));
            a.envia("125Bea|1|respuesta|original");
            assertTrue(b.espera("120").startsWith("120administrador1|"));
            a.envia("1223");
            op.espera("022");
            // The 150 text ends up on the server console, where the test waits for its second
            // part.
            a.envia("150linea uno#linea dos");
            s.esperarConsola("linea dos", 10);
        }
    }

    @Test
    void subeUnCertificado() throws Exception {
        try (Servidor s = new Servidor("ad-certificado").oficina().arrancar();
             Servidor.Cliente a = administrador(s)) {
            // 5000 bytes cycling through every byte value, so any lost, shifted or reordered byte
            // shows up in the array comparison.
            byte[] datos = new byte[5000];
            for (int i = 0; i < datos.length; i++) {
                datos[i] = (byte) i;
            }
            // 130 announces the length first, and the raw bytes go on the same socket only after
            // the server's 130 reply.
            a.envia("130" + datos.length);
            a.espera("130");
            OutputStream os = a.socket.getOutputStream();
            os.write(datos);
            os.flush();
            s.esperarConsola("Se ha recibido un CERTIFICADO DE USUARIO", 10);
            assertArrayEquals(datos, Files.readAllBytes(s.dir.resolve("ultimoCertificado.pfx")));
            // An ordinary 107 query afterwards checks that the connection still answers text
            // messages once the raw bytes are taken.
            a.envia("107Z-9");
            assertEquals("111TIQUE NO ENCONTRADO", a.espera("111"));
        }
    }

    @Test
    void seDesconecta() throws Exception {
        try (Servidor s = new Servidor("ad-sale").oficina().arrancar()) {
            // The administrator closes right after logging in. Both the console message and LISTAR
            // ADMI must show it has gone.
            administrador(s).close();
            s.esperarConsola("Administrador desconectado", 10);
            assertTrue(s.comando("LISTAR ADMI").contains("No hay Administradores conectados"));
        }
    }
}
