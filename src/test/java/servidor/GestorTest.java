package servidor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Reception (gestor) jobs, messages 4xx, and the way a citizen is called. */
class GestorTest {

    static Servidor.Cliente gestor(Servidor s) throws Exception {
        Servidor.Cliente g = s.cliente().envia("401G1|0");
        g.espera("401");
        return g;
    }

    static Servidor.Cliente operador(Servidor s, String mesa, String codigo) throws Exception {
        Servidor.Cliente o = s.cliente().envia("001" + mesa + "|" + codigo + "|0|3.0");
        o.espera("001");
        return o;
    }

    @Test
    void unCiudadanoEsLlamadoYAtendido() throws Exception {
        try (Servidor s = new Servidor("flujo").oficina().arrancar();
             Servidor.Cliente monitor = s.cliente().responde("204", "210").envia("201Sala1");
             Servidor.Cliente admin = s.cliente().envia("101Ana");
             Servidor.Cliente g = gestor(s);
             Servidor.Cliente op = operador(s, "3", "OP1")) {
            admin.espera("101");
            monitor.espera("404FIN_REGISTROS");
            g.envia("4121|12345678Z|Pedro|1970-01-01 01:00:00.0|A");
            String nuevo = g.espera("405");
            assertTrue(nuevo.contains("|A-1|"), nuevo);
            assertEquals("P", s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'"));
            g.envia("4021|true");
            g.espera("110Automatico");
            op.envia("0023|OP1");
            String llamada = op.espera("002", 20);
            assertTrue(llamada.startsWith("00212345678Z|Pedro|"), llamada);
            monitor.espera("202");
            g.espera("4073|3");
            admin.espera("102");
            assertEquals("D", s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'"));
            String id = s.uno("SELECT Id FROM Candidatos WHERE NumeroTicket='A-1'");
            op.envia("0033|OP1|" + id);
            monitor.espera("203");
            esperaEstado(s, "A");
            op.envia("0043|OP1|" + id + "|60|1|0|0|0|0");
            esperaEstado(s, "S");
            assertNotNull(s.uno("SELECT HoraFinalizado FROM Candidatos WHERE NumeroTicket='A-1'"));
        }
    }

    static void esperaEstado(Servidor s, String estado) throws Exception {
        for (int i = 0; i < 50 && !estado.equals(s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'")); i++) {
            Thread.sleep(200);
        }
        assertEquals(estado, s.uno("SELECT Estado FROM Candidatos WHERE NumeroTicket='A-1'"));
    }
}
