/*
 * Checks that LanzadorCliente.ejecuta loads a named class from a jar built during the test, runs
 * it when it implements cliente.ILanzable, and returns false otherwise. The jar helper compiles
 * two small sources into the temporary folder and packs their class files. The test then calls
 * ejecuta three times and reads the system property orden to see which methods ran.
 */
package cliente;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library call that starts a client class from another jar. */
class LanzadorClienteTest {

    @TempDir
    Path dir;

    /** Compiles the two classes below and packs them into a jar. */
    private String jar() throws Exception {
        // Each method appends a letter to orden. Only lanzaCliente supplies a default, so if
        // estasEmpotrado ran first the value would begin with "null".
        Files.writeString(dir.resolve("Cliente.java"), "public class Cliente implements cliente.ILanzable {\n"
                + " public void lanzaCliente() { System.setProperty(\"orden\", System.getProperty(\"orden\", \"\") + \"L\"); }\n"
                + " public void estasEmpotrado() { System.setProperty(\"orden\", System.getProperty(\"orden\") + \"E\"); }\n}\n");
        Files.writeString(dir.resolve("Otra.java"), "public class Otra { }\n");
        // The test's own class path is passed so that cliente.ILanzable resolves; the compiler
        // returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", dir.toString(), dir.resolve("Cliente.java").toString(), dir.resolve("Otra.java").toString()));
        Path jar = dir.resolve("cliente.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            // The classes go at the jar root with no package, matching the bare names passed to
            // ejecuta.
            for (String clase : new String[]{"Cliente.class", "Otra.class"}) {
                out.putNextEntry(new JarEntry(clase));
                out.write(Files.readAllBytes(dir.resolve(clase)));
            }
        }
        return jar.toString();
    }

    @Test
    void lanzaUnaClaseILanzableYRechazaLasDemas() throws Exception {
        String jar = jar();
        // Clearing orden first makes the expected value exact: "LE" means lanzaCliente ran and
        // then estasEmpotrado, each once.
        System.clearProperty("orden");
        assertTrue(new LanzadorCliente().ejecuta(jar, "Cliente"));
        assertEquals("LE", System.getProperty("orden"));
        // Otra is in the jar but does not implement ILanzable, and NoEsta is not in the jar; both
        // calls give false.
        assertFalse(new LanzadorCliente().ejecuta(jar, "Otra"));
        assertFalse(new LanzadorCliente().ejecuta(jar, "NoEsta"));
    }
}
