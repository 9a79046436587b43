/*
 * Tests start the server with ini values, a set clock or programs put in place first. They then
 * wait on the console, on files those programs write, and on the Transmisiones and Huecos tables.
 * The end-of-day run is triggered with TEST, the night backup by a clock near its hour, and user
 * scripts by script entries timed 20 s ahead. Long sleeps and polling loops give the server's
 * timed jobs room to run.
 */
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
            // ModoTest goes into the ini before arrancar, as does every ini value in these tests.
            s.ini.put("ModoTest", "si");
            s.arrancar();
            // A gap an hour ahead gives the end of the day something to clear; after the run the
            // table is empty.
            s.sql("INSERT INTO Huecos (HoraCita, Cola, Turno) VALUES (DATEADD(HOUR, 1, NOW()), 'B', 'M')");
            try (Servidor.Cliente g = gestor(s); Servidor.Cliente op = operador(s, "3", "OP1")) {
                // Both clients get an 080, with silencioso for the desk and x for the gestor. The
                // server then exits with 0 within 30 s.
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
            s.ini.put("ServidorSql", "localhost");
            // The server clock starts half a minute before 22:30.
            s.reloj = "22:29:30";
            // a backup that fails is not recorded, and is made again at the next start
            s.programa("OSQL.EXE", "echo \"$@\" > osql.txt\nexit 1");
            s.arrancar();
            Path osql = s.dir.resolve("osql.txt");
            // Allows up to 90 s for the program to write osql.txt, then 3 s more before the
            // checks.
            for (int i = 0; i < 90 && !Files.exists(osql); i++) {
                Thread.sleep(1000);
            }
            Thread.sleep(3000);
            // to the instance on this machine by its name
            assertTrue(Files.readString(osql).contains(" -S" + java.net.InetAddress.getLocalHost().getHostName() + "\\ATENEO "), Files.readString(osql));
            // The failed run leaves no backup row.
            assertEquals("0", s.uno("SELECT COUNT(*) FROM Transmisiones WHERE Tarea='backup'"));
            s.close();
            // With the program removed, the restart writes copia.bak and records one backup row.
            Files.delete(s.dir.resolve("bin/OSQL.EXE"));
            // proceso is set to null after each close, before arrancar is called again on the same
            // Servidor.
            s.proceso = null;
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
            // Starting at 22:29:50 with copia.bak deleted, 30 s pass without a new copy, and the
            // count stays at 1.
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
            // a script with much output
            Files.writeString(sh, "#!/usr/bin/env bash\necho \"$@\" >> " + s.dir.resolve("parametros.txt") + "\nseq 200000\nexit 3\n");
            sh.toFile().setExecutable(true);
            Path vbs = s.dir.resolve("guion.vbs");
            Files.writeString(vbs, "WScript.sleep 100\nshell.Run \"touch " + s.dir.resolve("hecho.txt") + "\"\n");
            // All three scripts are set for 20 s from now, as HH:mm:ss. Each entry is the hour,
            // the path and the arguments, separated by semicolons.
            String hora = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 20000));
            s.ini.put("script1", hora + ";" + sh + ";uno;dos");
            s.ini.put("script2", hora + ";" + vbs);
            s.ini.put("script3", hora + ";" + sh + ";uno;passwordSql");
            s.arrancar();
            s.esperarConsola("guion.sh devolvió: 3", 60);
            // the script has the password, the message that it ran the token
            s.esperarConsola("Ejecutado " + sh + " uno passwordSql", 30);
            java.util.List<String> parametros = Files.readAllLines(s.dir.resolve("parametros.txt"));
            assertEquals("uno dos", parametros.get(0).trim());
            String clave = parametros.get(1).trim().substring(4);
            assertFalse(clave.isEmpty() || clave.equals("passwordSql") || s.consola().contains("uno " + clave));
            // The vbs script ends with 0, and its run creates hecho.txt.
            s.esperarConsola("guion.vbs devolvió: 0", 30);
            assertTrue(Files.exists(s.dir.resolve("hecho.txt")));
        }
    }
}
