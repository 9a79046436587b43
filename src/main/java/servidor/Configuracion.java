package servidor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import servidor.utiles.ConfiguracionBase;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

/**
 * Datos de configuración del Servidor
 */
public class Configuracion extends ConfiguracionBase {
    // Datos básicos
    public static boolean DEBUG = false;
    public int ipPort;
    public String codigoCentro;
    public String nombreServidor;
    public String ipBroadcast;              /** Dirección a la que se pregunta por otros servidores del mismo nombre */
    public String nombreOficina;
    public int tiempoBucle;                 /** Tiempo de cada iteración en segundos */
    public int margenRetraso;               /** Tiempo que un cliente puede estar aguardando sin incrementar su retraso */
    public int tiempoPenalizacion;          /** Toda demora se incrementa en la cola esperada tantas veces como este param */
    public int retrasoTicket;               /** Tiempo en ms. que se retrasa la impresora al imprimir un ticket */
    public boolean apagarOperadoresFantasma;
    // Extras
    public boolean modoSinGestor = false;
    public boolean modoColaCero = false;
    public int colasSimultaneas = 1;        /** Numero de colas simultáneas que atiende un operador. */
    public boolean comprobarMonitores = true;
    public String servidorSql = "localhost";
    public String passwordInicialSql;       /** Password con la que el usuario del servidor entra la primera vez, antes de cambiarla */
    public String horaEjecucionRecepcion;
    public String horaEjecucionEnvio;
    public String pathBackupDatos = null;
    public boolean estimarRetrasos = false;
    public boolean resucitar = true;
    public String URLActualizacion = "";
    // Prioridadad de las citas previas
    public int prioridadCitaPrevia;
    // Hora de cambio de horario
    public Date horaTurnoTarde;
    String horaTurnoTardePorDefecto = "15:15:00";
    public ArrayList<ScriptUsuario> scriptsUsuario = new ArrayList<>();
    public ArrayList<String> usuariosAutorizados = new ArrayList<>();
    public boolean gestionHuecosActivada = true;
    public boolean modoTest = false;
    public boolean SQLExpress = true;
    public String SQLInstanceName = "ATENEO";
    public boolean logOcuparHuecos = false;
    public boolean modoVerboso = true;
    public boolean contestarResumenColas = true;

    protected static Configuracion yo = null;

    public boolean enviarEstadoAOperadores = false;
    public long maxRetrasoMensaje = 0;
    public boolean modoDepuracion = false;
    public boolean permitirEjecucionSimultanea = false;
    public String colaCero = null;
    public String Osql = "";
    public boolean forzarAutoenvio = false;
    public String PathJava = "";
    public String BaseDatosAte = "ateneo";
    public boolean ajustarMemoriaSQL = false;

    // Permite ignorar usuario y contraseña para identificar presencias (peticiones del configurador)
    public boolean permitirNoIden = true;

    /**
     * Lazy singleton without synchronization: two threads calling this at once for the first time
     * could each create an instance.
     */
    public static Configuracion getConfiguracion() {
        if (yo == null) yo = new Configuracion();
        return yo;
    }

    /**
     * Constructor del objeto; se obtiene mediante getConfiguracion().
     */
    protected Configuracion() { }

    /**
     * Sets DEBUG when the JVM arguments contain -Xdebug; indexOf > 0 works because toString of the
     * list starts with '['.
     */
    public static void comprobarDEBUG() {
        String mx = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
        DEBUG = mx.indexOf("-Xdebug") > 0;
    }

    /**
     * Carga la configuración desde un fichero
     * @param fichero Nombre de fichero a leir.
     * @return true si consigue cargar la información.
     */
    @Override
    public boolean cargar(String fichero) {
        try {
            // The file has to be loaded first, because every valor call below reads the data it
            // leaves behind.
            super.cargar(fichero);
            // Datos básicos
            ipPort = valor("IpPort", 5000);
            codigoCentro = valor("codigoCentro","");
            nombreServidor = valor("nombreServidor", "");
            ipBroadcast = valor("IpBroadcast", "255.255.255.255");
            nombreOficina = valor("nombreOficina","Oficina Principal");
            tiempoBucle = valor("tiempoBucle",10);
            margenRetraso = valor("margenRetraso",20);
            tiempoPenalizacion = valor("tiempoPenalizacion",0);
            // The ini value is given in seconds and stored in milliseconds: 20 becomes 20000.
            retrasoTicket = 1000 * valor("retrasoTicket",20);
            // Configuración Extras
            modoSinGestor = !valor("recepcionista", true);
            modoColaCero = valor("autoenvioColaCero", false);
            servidorSql = valor("ServidorSql", "localhost");
            SQLInstanceName = valor("SqlInstanceName", "ATENEO");
            passwordInicialSql = valor("PasswordInicialSql", "xxx");
            pathBackupDatos = valor("PathBackup");
            horaEjecucionRecepcion = valor("HoraEjecucionRecepcion", "04:15:00");
            horaEjecucionEnvio = valor("HoraEjecucionEnvio", "21:30:00");
            horaTurnoTarde = arreglarHora(valor("HoraTurnoTarde", horaTurnoTardePorDefecto));

            // Must run after modoSinGestor has been read, since that flag overrides
            // estimarRetrasos and resucitar.
            cargarValoresEnCaliente(false);
            cargarLineasEspeciales();
            // Datos de autoenvio cola cero
            colaCero = valor("ColaAutoenvio", "");
            forzarAutoenvio = valor("forzarAutoenvio", false);

            PathJava = valor("PathJava", "");       // *NIX - Variable de entorno que define donde está el java
            BaseDatosAte = valor("BaseDatos", "ateneo"); // SQL - Base de datos a usar
            ajustarMemoriaSQL = valor("ajustarMemoriaSQL", false);

            permitirNoIden = valor("permitirNoIden", true);

            // Any exception during loading is swallowed and reported only as false; the fields
            // read before the failure keep their new values.
            return true;
        } catch (Exception exc) {
        }
        return false;
    }

    void comprobarOSQL() {
    }

    /**
     * Carga aquellos parámetros de configuración que pueden ser cambiados desde el
     * configurador del servidor en tiempo real.
     * La opción recargar permite que se lea de nuevo el fichero ini al cargar los datos
     * @param recargar indica si se debe recargar el fichero de configuración
     */
    public void cargarValoresEnCaliente(boolean recargar) {
        if (recargar) {
            // Clearing first stops entries from the previous reading from staying mixed with the
            // new ones.
            data.clear();
            super.cargar(nombreFichero);
        }
        prioridadCitaPrevia = valor("PrioridadCitaPrevia", 0);
        maxRetrasoMensaje = valor("maxRetrasoMensaje", maxRetrasoMensaje);
        colasSimultaneas = valor("colasSimultaneas", 1);
        modoTest = valor("ModoTest", modoTest);
        comprobarMonitores = valor("comprobarMonitores", true);
        estimarRetrasos = valor("EstimarRetrasos", false);
        apagarOperadoresFantasma =  valor("desconectarClientes",true);
        gestionHuecosActivada = valor("gestionHuecosActivada", gestionHuecosActivada);
        logOcuparHuecos = valor("LogOcuparHuecos", false);
        modoVerboso = valor("Verboso", modoVerboso);
        contestarResumenColas = valor("contestarResumenColasOpe", true);
        permitirEjecucionSimultanea = valor("permitirEjecucionSimultanea", false);
        enviarEstadoAOperadores = valor("enviarEstadoAOperadores", enviarEstadoAOperadores);

        // Without a manager (modoSinGestor), delay estimation and resurrection are always off,
        // whatever the file says.
        if (modoSinGestor) {
            estimarRetrasos = false;
            resucitar = false;
        }
        forzarAutoenvio =  valor("forzarAutoenvio", false);
    }

    /**
     * Accepts "HH:mm" or "HH:mm:ss" and falls back to the default for anything else; returns the
     * time 15 minutes earlier, so the default 15:15:00 gives 15:00:00.
     */
    Date arreglarHora(String hora) {
        if (java.util.regex.Pattern.matches("^\\d\\d:\\d\\d$",hora)) hora += ":00";
        if (!java.util.regex.Pattern.matches("^\\d\\d:\\d\\d:\\d\\d$",hora)) hora = horaTurnoTardePorDefecto;
        Date d = Fecha.convertirHora(hora);
        if (d == null) d = Fecha.convertirHora(horaTurnoTardePorDefecto);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        gc.add(Calendar.MINUTE, -15);
        return gc.getTime();
    }

    /**
     * Carga los scripts de usuario y los usuarios http autorizados
     * del fichero de configuración.
     * Cada linea de script sigue el siguiente formato
     *   hora; fichero; [parametros]
     * Cada linea de usuario http debe contener ':'
     */
    void cargarLineasEspeciales() {
        // Keys are compared in lower case, so "Script1" and "SCRIPT1" both count as script lines.
        for (Dato d : data) {
            String clave = d.clave.toLowerCase();
            if (clave.startsWith("script")) {
                String v = d.valor;
                String p[] = Global.split(v, ';');
                // Needs at least a time and a file; anything after them is passed on as
                // parameters, so "04:00;a.bat;x;y" gives params {x, y}.
                if (p.length < 2) {
                    ServidorMain.log.log(Level.WARNING, " ConfiguracionServidor.ini, Linea MAL FORMADA:\n    {0}\n", d);
                    continue;
                }
                Date f = Fecha.convertirHora(p[0]);
                String[] params = null;
                // Lines whose time cannot be converted are dropped without a warning.
                if (f != null) {
                    if (p.length > 2) {
                        params = Arrays.copyOfRange(p, 2, p.length);
                    }
                    ScriptUsuario su = new ScriptUsuario(p[1], f, p[0]);
                    su.params = params;
                    scriptsUsuario.add(su);
                }
            } else if (clave.startsWith("usuariohttp")) {
                String v = d.valor;
                // Lines without ':' are ignored.
                if (v.indexOf(':') >= 0) usuariosAutorizados.add(d.valor);
            }
        }
    }

    public void desactivarComprobacionMonitores() {
        comprobarMonitores = false;
    }
    public void activarComprobacionMonitores() {
        comprobarMonitores = true;
    }

    public class ScriptUsuario {
        public String path;
        public Date hora;
        public String strFecha;
        public String params[];

        public ScriptUsuario(String path, Date hora, String strFecha) {
            this.path = path;
            this.hora = hora;
            this.strFecha = strFecha;
        }
    }
}
