package servidor;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;

/**
 * Test helper: the real servidor.jar started as the README does, in a scratch folder with its own
 * ini and H2 database, and the ways its clients talk to it (TCP lines, HTTP, the database).
 */
public class Servidor implements AutoCloseable {

    public static final String HOST;
    static {
        try {
            HOST = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    static final Path RAIZ = Paths.get("").toAbsolutePath();

    public final Path dir;
    public final int puerto;
    public final Map<String, String> ini = new LinkedHashMap<>();
    public Process proceso;
    /** The server's clock starts at this time of today (HH:mm:ss) when set, through faketime. */
    public String reloj;

    public Servidor(String nombre) throws Exception {
        dir = RAIZ.resolve("target/pruebas/" + nombre + "-" + System.nanoTime());
        Files.createDirectories(dir);
        Files.copy(RAIZ.resolve("target/servidor.jar"), dir.resolve("servidor.jar"), StandardCopyOption.REPLACE_EXISTING);
        puerto = puertoLibre();
        ini.put("codigoCentro", "00001");
        ini.put("ServidorSql", "127.0.0.1");
        ini.put("IpPort", String.valueOf(puerto));
        ini.put("usuarioHttp1", "prueba:clave");
        ini.put("permitirEjecucionSimultanea", "si");
        ini.put("tiempoBucle", "5");
        ini.put("retrasoTicket", "0");
        ini.put("IpBroadcast", "127.0.0.1");
    }

    static int siguientePuerto = 20000;

    /**
     * A port free for TCP, with port+1000 free for HTTP, both below the kernel's range for the local ports of
     * outgoing connections, so that none of the tests' own connections takes them before the server binds.
     */
    static synchronized int puertoLibre() throws IOException {
        // The ceiling is the first number of ip_local_port_range minus 1000, so that port+1000
        // also stays below it. For example, a range starting at 32768 gives 31768: TCP ports up to
        // 31767 and HTTP ports up to 32767.
        int tope = Integer.parseInt(Files.readAllLines(Paths.get("/proc/sys/net/ipv4/ip_local_port_range")).get(0).split("\\s+")[0]) - 1000;
        for (; siguientePuerto < tope; siguientePuerto++) {
            // Both ports of the pair must bind. If either one fails, the pair is skipped.
            try (ServerSocket s = new ServerSocket(siguientePuerto); ServerSocket h = new ServerSocket(siguientePuerto + 1000)) {
                // Both sockets are closed on return, which frees the pair for the server. The
                // post-increment makes the next call start past this port.
                return siguientePuerto++;
            } catch (IOException e) {
                // taken: the next one
            }
        }
        throw new IOException("no free port");
    }

    /** The server's database, shared with the running server. */
    public Connection bd() throws Exception {
        // This is decided before connecting, because opening the URL creates ateneo.mv.db. The
        // schema is never loaded once the server has been launched.
        boolean nueva = proceso == null && !Files.exists(dir.resolve("ateneo.mv.db"));
        // AUTO_SERVER lets the test and the server process hold the same database file at once.
        Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("ateneo")
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;AUTO_SERVER=TRUE");
        if (nueva) {
            // the schema that the server's stand-in gives a new database
            try (Reader esquema = new InputStreamReader(Servidor.class.getResourceAsStream("/bd/esquema.sql"), StandardCharsets.UTF_8)) {
                RunScript.execute(c, esquema);
            }
        }
        return c;
    }

    public void sql(String... sentencias) throws Exception {
        try (Connection c = bd(); Statement st = c.createStatement()) {
            // Table names in the statements are unqualified and resolve in dbo.
            st.execute("SET SCHEMA dbo");
            for (String s : sentencias) {
                st.execute(s);
            }
        }
    }

    /** The first column of each row, as text. */
    public List<String> consulta(String sql) throws Exception {
        List<String> filas = new ArrayList<>();
        try (Connection c = bd(); Statement st = c.createStatement()) {
            st.execute("SET SCHEMA dbo");
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                filas.add(rs.getString(1));
            }
        }
        return filas;
    }

    public String uno(String sql) throws Exception {
        List<String> f = consulta(sql);
        // Null both when there is no row and when the first column is SQL NULL.
        return f.isEmpty() ? null : f.get(0);
    }

    /** An office: queue A (and B, cita previa), operators OP1 and OP2 able to serve A. */
    public Servidor oficina() throws Exception {
        sql("INSERT INTO Colas (Cola, Descripcion, CodigoEstadistico) VALUES ('A', 'General', '1')",
            "INSERT INTO Colas (Cola, Descripcion, CodigoEstadistico, CitaPrevia) VALUES ('B', 'Cita previa', '2', 1)",
            "INSERT INTO Operadores (Codigo, Nombre, Capacidad, Favoritas, Suplencias, FavEstadisticas, Centro) VALUES ('OP1', 'Ana', 'A-B', ' ', ' ', ' ', '00001')",
            "INSERT INTO Operadores (Codigo, Nombre, Capacidad, Favoritas, Suplencias, FavEstadisticas, Centro) VALUES ('OP2', 'Luis', 'A', 'A', ' ', ' ', '00001')",
            "INSERT INTO Operadores (Codigo, Nombre, Capacidad, Activo) VALUES ('OP9', 'Baja', 'A', 0)",
            "INSERT INTO CategoriasEsta (Codigo, Categoria) VALUES ('1', 'Informacion')");
        return this;
    }

    public void escribirIni() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Lines are written in insertion order. A later put on an existing key keeps its place.
        ini.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        Files.writeString(dir.resolve("ConfiguracionServidor.ini"), sb.toString());
    }

    /** A program of the test's own, found before the stand-ins of stubs/bin. */
    public void programa(String nombre, String guion) throws IOException {
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Files.writeString(bin.resolve(nombre), "#!/usr/bin/env bash\n" + guion + "\n");
        bin.resolve(nombre).toFile().setExecutable(true);
    }

    /** Starts the jar as the README does, without waiting. */
    public Process lanzar() throws IOException {
        escribirIni();
        List<String> orden = new ArrayList<>(List.of("java", "-jar", "servidor.jar"));
        if (reloj != null) {
            // faketime wraps the java command. The date is taken from the test machine's clock.
            orden.addAll(0, List.of("faketime", java.time.LocalDate.now() + " " + reloj));
        }
        ProcessBuilder pb = new ProcessBuilder(orden).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("salida.txt").toFile());
        // A program written by programa() shadows a stub of the same name, which in turn shadows
        // the system's.
        pb.environment().put("PATH", dir.resolve("bin") + ":" + RAIZ.resolve("stubs/bin") + ":" + System.getenv("PATH"));
        proceso = pb.start();
        return proceso;
    }

    /** Starts the server and waits until its console takes commands. */
    public Servidor arrancar() throws Exception {
        if (proceso == null) {
            lanzar();
        }
        esperarConsola("Base de datos activa", 60);
        // the console takes commands once the start has finished
        while (comando("").contains("no disponible")) {
            Thread.sleep(200);
        }
        return this;
    }

    public void esperarConsola(String texto, int segundos) throws Exception {
        // The multiplication is done in long to avoid overflowing int.
        long fin = System.currentTimeMillis() + segundos * 1000L;
        while (System.currentTimeMillis() < fin) {
            try {
                if (consola().contains(texto)) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            if (proceso != null && !proceso.isAlive()) {
                fail("the server ended (" + proceso.exitValue() + ") before '" + texto + "': " + Files.readString(dir.resolve("salida.txt")));
            }
            Thread.sleep(300);
        }
        // This call can itself throw IOException when nothing is listening.
        fail("'" + texto + "' not in the console: " + consola());
    }

    /** An HTTP GET with the ini's user; returns the status and the body. */
    public String[] http(String ruta, String usuario) throws IOException {
        return http("GET", ruta, null, usuario);
    }

    public String[] http(String metodo, String ruta, String cuerpo, String usuario) throws IOException {
        // The HTTP port is always the TCP port plus 1000, on the host's address rather than
        // loopback.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + (puerto + 1000) + ruta).openConnection();
        c.setRequestMethod(metodo);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(usuario.getBytes(StandardCharsets.UTF_8)));
        c.setConnectTimeout(3000);
        c.setReadTimeout(30000);
        if (cuerpo != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
            }
        }
        int codigo = c.getResponseCode();
        // For status 400 and above, getInputStream throws, so the body comes from the error
        // stream. That stream may be null, which yields an empty body.
        java.io.InputStream in = codigo < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] datos = in == null ? new byte[0] : in.readAllBytes();
        // Decoded with the platform's default charset.
        return new String[]{String.valueOf(codigo), new String(datos)};
    }

    /** The console window's lines, as the remote console lists them. */
    public String consola() throws IOException {
        // <br> becomes a newline before the other tags are stripped.
        return http("/consolaRemota/contenido", "prueba:clave")[1].replace("<br>", "\n").replaceAll("<[^>]*>", "");
    }

    /** A command typed into the remote console; the console's lines after it. */
    public String comando(String orden) throws Exception {
        // The length is taken before sending, so only the text added by the command is returned.
        int antes = consola().length();
        http("POST", "/consolaRemota", "comando=" + URLEncoder.encode(orden, "UTF-8"), "prueba:clave");
        String todo = consola();
        // If the console got shorter than it was before the command, the result is empty rather
        // than an exception.
        return todo.substring(Math.min(antes, todo.length()));
    }

    /** Presses the OK button of the server's dialog with that title, as a person would. */
    public void pulsarDialogo(String titulo) throws Exception {
        // The horizontal middle of the window, 26 px above its bottom edge.
        pulsar(titulo, "X+WIDTH/2", "Y+HEIGHT-26");
    }

    /**
     * Clicks at a point of the shown window with that title, given as shell arithmetic on X, Y, WIDTH, HEIGHT,
     * raised over the others (there is no window manager), until the window is gone.
     */
    public void pulsar(String titulo, String x, String y) throws Exception {
        String buscar = "xdotool search --onlyvisible --name '^" + titulo + "$'";
        // Finding the window: up to 100 searches 0.3 s apart, then exit 1. Clicking: up to 20
        // clicks 0.5 s apart, with exit 0 as soon as the window no longer exists and exit 2 if it
        // stays.
        String orden = "for i in $(seq 100); do W=$(" + buscar + " | head -1); [ -n \"$W\" ] && break; sleep 0.3; done; [ -n \"$W\" ] || exit 1;"
                // gone when the window found is: a new search fails whenever a window that it walks is destroyed meanwhile
                + " for i in $(seq 20); do xdotool getwindowname $W >/dev/null 2>&1 || exit 0; xdotool windowraise $W;"
                + " eval $(xdotool getwindowgeometry --shell $W); xdotool mousemove $((" + x + ")) $((" + y + ")) click 1; sleep 0.5; done; exit 2";
        int r = new ProcessBuilder("sh", "-c", orden).start().waitFor();
        if (r != 0) {
            fail(r == 1 ? "no dialog '" + titulo + "'" : "the dialog '" + titulo + "' stayed");
        }
    }

    /** A command that ends the server: sent without waiting for the page. */
    public void lanzarComando(String orden) {
        // Run on its own thread because the answer may never come once the server exits.
        new Thread(() -> {
            try {
                // Unlike comando, the command is not URL-encoded here.
                http("POST", "/consolaRemota", "comando=" + orden, "prueba:clave");
            } catch (IOException e) {
                // the server went away while answering
            }
        }).start();
    }

    /** Waits for the process to end and returns its exit status. */
    public int fin(int segundos) throws Exception {
        // Requires that the server was launched.
        if (!proceso.waitFor(segundos, TimeUnit.SECONDS)) {
            fail("the server did not end");
        }
        return proceso.exitValue();
    }

    public Cliente cliente() throws IOException {
        return new Cliente(new Socket(HOST, puerto));
    }

    @Override
    public void close() {
        try {
            // kept beside the scratch folder for a failing test to be read
            Files.writeString(dir.resolve("consola.txt"), consola());
        } catch (IOException e) {
            // not running
        }
        if (proceso != null) {
            // Descendants are killed before the parent, because once the parent dies its children
            // are no longer listed as its descendants.
            proceso.descendants().forEach(ProcessHandle::destroyForcibly);
            proceso.destroyForcibly();
        }
        // and what it left running in this folder: a restart's script, or the server that it started
        ProcessHandle.allProcesses().forEach(p -> {
            try {
                // This only matches because dir is absolute. Processes whose cwd cannot be read
                // (other users', or ended ones) throw and are skipped.
                if (Files.readSymbolicLink(Paths.get("/proc/" + p.pid() + "/cwd")).equals(dir)) {
                    p.destroyForcibly();
                }
            } catch (IOException e) {
                // gone
            }
        });
    }

    /** A TCP client: sends lines, and reads the lines the server sends in the background. */
    public static class Cliente implements AutoCloseable {
        public final Socket socket;
        final PrintWriter out;
        public final LinkedBlockingQueue<String> recibidas = new LinkedBlockingQueue<>();
        /**
         * These are lines taken from the queue that no wait matched yet. Access is guarded by its
         * own monitor.
         */
        public final List<String> todas = new ArrayList<>();
        /** Lines answered at once, as a client program does (a monitor's 210 to each 204). */
        final Map<String, String> respuestas = new java.util.concurrent.ConcurrentHashMap<>();

        Cliente(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Thread t = new Thread(() -> {
                try {
                    String l;
                    while ((l = in.readLine()) != null) {
                        // Replies go out from the reader thread before the line is queued. A line
                        // matching several prefixes gets every reply.
                        for (Map.Entry<String, String> r : respuestas.entrySet()) {
                            if (l.startsWith(r.getKey())) {
                                envia(r.getValue());
                            }
                        }
                        recibidas.add(l);
                    }
                } catch (IOException e) {
                    // closed
                }
                // The end-of-stream marker is queued like any line, so a wait whose prefix matches
                // it learns that the socket closed.
                recibidas.add("<cerrada>");
            });
            // Daemon, so an open socket does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Synchronized so that a reply from the reader thread cannot interleave with a line the
         * test is sending. Each line ends in CRLF.
         */
        public synchronized Cliente envia(String linea) {
            out.print(linea + "\r\n");
            out.flush();
            return this;
        }

        public Cliente responde(String prefijo, String respuesta) {
            respuestas.put(prefijo, respuesta);
            return this;
        }

        /** The first line received that starts with the prefix, within the seconds; fails otherwise. */
        public String espera(String prefijo, int segundos) throws InterruptedException {
            String l = busca(prefijo, segundos);
            if (l == null) {
                fail("no '" + prefijo + "' received; got " + todas);
            }
            return l;
        }

        /** The first line received that starts with the prefix and holds the text. */
        public String espera(String prefijo, String contiene) throws InterruptedException {
            String l;
            do {
                // Lines with the prefix but without the text are consumed and dropped. Each pass
                // may wait up to 60 s.
                l = espera(prefijo, 60);
            } while (!l.contains(contiene));
            return l;
        }

        public String espera(String prefijo) throws InterruptedException {
            return espera(prefijo, 15);
        }

        /** Like espera, but null when the line does not come. */
        public String busca(String prefijo, int segundos) throws InterruptedException {
            // Earlier skipped lines are searched first, so a line that came before the call is
            // still found, and it is removed so that it is found only once.
            synchronized (todas) {
                for (int i = 0; i < todas.size(); i++) {
                    if (todas.get(i).startsWith(prefijo)) {
                        return todas.remove(i);
                    }
                }
            }
            long fin = System.currentTimeMillis() + segundos * 1000L;
            String l;
            // The timeout is kept at least 1 ms. Null means the time ran out with no matching
            // line.
            while ((l = recibidas.poll(Math.max(1, fin - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (l.startsWith(prefijo)) {
                    return l;
                }
                synchronized (todas) {
                    todas.add(l);
                }
                if (System.currentTimeMillis() >= fin) {
                    break;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
