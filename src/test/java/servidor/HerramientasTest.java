package servidor;

import static org.junit.jupiter.api.Assertions.*;
import static servidor.Oficina.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The Windows tools the server runs, through their stand-ins in stubs/bin. */
class HerramientasTest {

    @Test
    void cierreDelDia() throws Exception {
        try (Servidor s = new Servidor("he-cierre").oficina()) {
            s.ini.put("ModoTest", "si");
            s.arrancar();
            s.sql("INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES (DATEADD(HOUR, 1, NOW()), 'B', 'M')");
            try (Servidor.Cliente g = gestor(s); Servidor.Cliente op = operador(s, "3", "OP1")) {
                s.comando("TEST");
                // 30 s later
                assertEquals("080silencioso", op.espera("080", 60));
                assertEquals("080x", g.espera("080"));
            }
            assertEquals(0, s.fin(30));
            assertEquals("0", s.uno("SELECT COUNT(*) FROM Huecos"));
        }
    }

    @Test
    void copiaDeSeguridadNocturna() throws Exception {
        try (Servidor s = new Servidor("he-backup").oficina()) {
            Path copia = s.dir.resolve("copia.bak");
            s.ini.put("PathBackup", copia.toString());
            s.reloj = "22:29:30";
            s.arrancar();
            // the file is made before it is written
            for (int i = 0; i < 90 && !(Files.exists(copia) && Files.size(copia) > 0); i++) {
                Thread.sleep(1000);
            }
            assertTrue(Files.size(copia) > 0);
            espera(s, "SELECT COUNT(*) FROM Transmisiones WHERE Tarea='backup'", "1");
            s.close();
            // a start later that day does not make it again
            Files.delete(copia);
            s.proceso = null;
            s.reloj = "22:29:50";
            s.arrancar();
            Thread.sleep(30000);
            assertFalse(Files.exists(copia));
            assertEquals("1", s.uno("SELECT COUNT(*) FROM Transmisiones WHERE Tarea='backup'"));
        }
    }

    @Test
    void scriptsDeUsuarioALaHoraConSusParametros() throws Exception {
        try (Servidor s = new Servidor("he-scripts").oficina()) {
            Path sh = s.dir.resolve("guion.sh");
            Files.writeString(sh, "#!/usr/bin/env bash\necho \"$@\" > " + s.dir.resolve("parametros.txt") + "\nexit 3\n");
            sh.toFile().setExecutable(true);
            Path vbs = s.dir.resolve("guion.vbs");
            Files.writeString(vbs, "WScript.sleep 100\nshell.Run \"touch " + s.dir.resolve("hecho.txt") + "\"\n");
            String hora = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 20000));
            s.ini.put("script1", hora + ";" + sh + ";uno;dos");
            s.ini.put("script2", hora + ";" + vbs);
            s.arrancar();
            s.esperarConsola("guion.sh devolvió: 3", 60);
            assertEquals("uno dos", Files.readString(s.dir.resolve("parametros.txt")).trim());
            s.esperarConsola("guion.vbs devolvió: 0", 30);
            assertTrue(Files.exists(s.dir.resolve("hecho.txt")));
        }
    }
}
