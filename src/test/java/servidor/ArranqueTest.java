package servidor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The server starts here, rolls the day over, and shuts down. */
class ArranqueTest {

    @Test
    void arrancaSobreUnaBaseNueva() throws Exception {
        try (Servidor s = new Servidor("arranque")) {
            s.arrancar();
            assertTrue(s.consola().contains("Base de datos activa ateneo"));
            for (String tabla : new String[]{"Huecos", "RangoHuecos", "GeneradorCitas", "mensajesGestores", "Productos"}) {
                assertEquals("0", s.uno("SELECT COUNT(*) FROM " + tabla), tabla);
            }
            assertNotNull(s.uno("SELECT HuecosOpe FROM Colas WHERE 1=0 UNION SELECT 1"));
            try (Servidor.Cliente c = s.cliente()) {
                c.envia("101Ana");
                c.espera("101");
            }
            String[] estado = s.http("/", "prueba:clave");
            assertEquals("200", estado[0]);
            assertTrue(estado[1].contains("ESTADO DEL SERVIDOR"));
        }
    }
}
