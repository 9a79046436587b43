package servidor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The check for another server of the same name, asked at the broadcast address of the ini. */
class NombreServidorTest {

    @Test
    void noArrancaSiYaHayUnServidorConElMismoNombre() throws Exception {
        try (Servidor x = new Servidor("nombre-x")) {
            x.ini.put("nombreServidor", "X");
            x.arrancar();
            try (Servidor otro = new Servidor("nombre-otro")) {
                // Same IpPort as x, so the name check reaches x.
                otro.ini.put("IpPort", x.ini.get("IpPort"));
                otro.ini.put("nombreServidor", "X");
                otro.lanzar();
                // "Servidor ATENEO 'X' en <ip>", then it closes before touching its database
                otro.pulsarDialogo("(Message|Mensaje)");
                // Same name: it exits with 0 before making its tables, so Huecos does not exist.
                assertEquals(0, otro.fin(20));
                assertTrue(otro.consulta("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='Huecos'").contains("0"));
            }
            try (Servidor otro = new Servidor("nombre-y")) {
                otro.ini.put("IpPort", x.ini.get("IpPort"));
                otro.ini.put("nombreServidor", "Y");
                otro.lanzar();
                // not stopped by the name: it goes on, and then finds the port taken
                otro.pulsarDialogo("(Message|Mensaje)");
                // Another name passes the check and makes its tables, then exits with 255 on the
                // taken port.
                assertEquals(255, otro.fin(20));
                assertTrue(otro.consulta("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='Huecos'").contains("1"));
            }
        }
    }
}
