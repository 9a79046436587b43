package servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the clients of an office logged in to a running server. */
final class Oficina {

    private Oficina() {
    }

    static Servidor.Cliente gestor(Servidor s) throws Exception {
        // Logs in as G1, the name the server stores with this gestor's messages.
        Servidor.Cliente g = s.cliente().envia("401G1|0");
        g.espera("401");
        return g;
    }

    static Servidor.Cliente operador(Servidor s, String mesa, String codigo) throws Exception {
        Servidor.Cliente o = s.cliente().envia("001" + mesa + "|" + codigo + "|0|3.0");
        o.espera("001");
        return o;
    }

    static Servidor.Cliente administrador(Servidor s) throws Exception {
        Servidor.Cliente a = s.cliente().envia("101Ana");
        a.espera("101", 30);
        return a;
    }

    static Servidor.Cliente monitor(Servidor s) throws Exception {
        // Each 204 is answered with 210; waiting for the end of the start-up queue list keeps it
        // out of the caller's later waits.
        Servidor.Cliente m = s.cliente().responde("204", "210").envia("201Sala1");
        m.espera("404FIN_REGISTROS");
        return m;
    }

    /** A present citizen registered by gestor 1 in the queue; returns its id. */
    static String presente(Servidor s, Servidor.Cliente g, String nif, String cola) throws Exception {
        g.envia("4121|" + nif + "|Pedro|1970-01-01 01:00:00.0|" + cola);
        g.espera("4051|");
        // MAX(Id) gives the newest row when the NIF was registered before.
        return s.uno("SELECT MAX(Id) FROM Candidatos WHERE Nif='" + nif + "'");
    }

    /** The desk becomes free and the gestor sends it the citizen, who reaches it. */
    static void llamar(Servidor.Cliente g, Servidor.Cliente op, String mesa, String codigo, String id, String nif) throws Exception {
        op.envia("002" + mesa + "|" + codigo);
        // The gestor must see the desk free (state 2) before sending the citizen with 404.
        g.espera("407" + mesa + "|2");
        g.envia("404" + id + "|" + mesa);
        op.espera("002" + nif + "|");
    }

    /** Waits until the query gives the value. */
    static void espera(Servidor s, String sql, String valor) throws Exception {
        // Up to 50 × 200 ms = 10 s; the final assert shows the last value with the query.
        for (int i = 0; i < 50 && !valor.equals(s.uno(sql)); i++) {
            Thread.sleep(200);
        }
        assertEquals(valor, s.uno(sql), sql);
    }

    /** The file's text once it holds the text, or after 10 s: the server makes a file before it writes its lines. */
    static String esperaTexto(Path fichero, String texto) throws Exception {
        for (int i = 0; i < 50 && !(Files.exists(fichero) && Files.readString(fichero).contains(texto)); i++) {
            Thread.sleep(200);
        }
        // Returns whatever is there after 10 s for the caller to check; readString throws if the
        // file never appears.
        return Files.readString(fichero);
    }
}
