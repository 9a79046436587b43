/*
 * Starts and runs the queue server process and gives it a text console for commands. The
 * constructor registers itself in Global.main, opens the logs, loads ConfiguracionServidor.ini and
 * validates the centre code; iniciar then brings up the database, clock sync, shift calculation,
 * duplicate-server check, table maintenance, queue manager, QuickServer listener, HTTP server,
 * main timer and the day's scheduled tasks, in that order. Console lines reach procesaComando,
 * which tokenises them and dispatches on the position of a matching four-letter prefix.
 * cerrarAplicacion shuts down in order and waits; cerrarAplicacionSinEsperar exits at once. The
 * static log, Global fields and gestorColas are shared by most methods, so the constructor must
 * run before iniciar, and iniciar before any command.
 */
package servidor;

import java.applet.AudioClip;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.quickserver.net.server.QuickServer;
import org.quickserver.util.xmlreader.QuickServerConfig;
import org.quickserver.util.xmlreader.ServerMode;

import servidor.clientes.Cliente;
import servidor.comunicaciones.BroadcastServidor;
import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeInterno;
import servidor.datos.ActualizadorEstructuraBD;
import servidor.datos.BaseDatos;
import servidor.datos.ConfiguracionEnBd;
import servidor.datos.LogGenerico;
import servidor.datos.TablaAcciones;
import servidor.datos.TablaCandidatos;
import servidor.datos.TablaPuestos;
import servidor.datos.base.RegistroAcciones;
import servidor.http.ServidorHttp;
import servidor.utiles.EjecutarExterno;
import servidor.utiles.Fecha;
import servidor.utiles.Global;
import servidor.utiles.ImpresionListadoCita;
import servidor.utiles.InstanciaUnica;
import servidor.utiles.Parametros;
import servidor.utiles.Pinger;
import servidor.utiles.ProgramadorTareas;
import servidor.utiles.SincronizacionHoraria;

/**
 * Clase principal del Servidor.
 */
public final class ServidorMain {

    /**
     * Joined with release and nombreServidor to form the QuickServer name, for example "Servidor
     * ATENEO DGI 3.0000".
     */
    public String version = "3";
    public String release = "0000";
    String nombreServidor = ("Servidor ATENEO DGI");
    /**
     * Ventana en días para la transmisión de datos
     */
    int ventanaDiasTransmision = 5;
    AudioClip clip = null;
    /**
     * Assigned only in prepararLogging, which the constructor calls; logException and every other
     * logging call need it to be non-null first.
     */
    public static Logger log;
    /**
     * Assigned in arrancarQuickServer; before that it is null, so a stopServer call from
     * cerrarAplicacionSinEsperar during early startup throws inside that method's try block and is
     * absorbed there.
     */
    public QuickServer servidorQuick;
    BroadcastServidor broadcast;
    private ServidorHttp servidorHttp;
    GestorColas gestorColas;
    Configuracion configuracion;
    Parametros args;
    PseudoConsola consola;
    //Temporizador técnico
    public Metronomo metronomo = new Metronomo();

    /**
     * Holds "M" or "T"; set by calculaTurno or setTurno and compared against the shift stored in
     * the actions table during comprobacionInicialTablas.
     */
    String turno;
    /**
     * Created by generaLogPing only when that day's ping log file does not yet exist in the
     * working directory.
     */
    public LogGenerico logMensajesSalientes;
    /**
     * Built in prepararLogging as a path under logs/ ending in the day's date; the console text is
     * saved there on shutdown.
     */
    public String logConsola;
    /**
     * Unlike logConsola, this name carries no logs/ directory prefix.
     */
    public String logResucitables;
    //Sincronizador de relojes
    public SincronizacionHoraria sincronizador = new SincronizacionHoraria(3);
    /**
     * Created in iniciar before prepararTareas; the shutdown and restart methods query it, so it
     * is null if they run before iniciar reaches that point.
     */
    public ProgramadorTareas listaHoy;
    /**
     * Compiled once in the constructor and reused by preprocesaOrden for every console command.
     */
    private Pattern rexTok;

    /**
     * Created lazily by ping or pingCliente and discarded again by ping with "NO".
     */
    Pinger pinger;
    /**
     * Changed only together with opening or closing logMensajes in configurarDepuracion.
     */
    public boolean guardarMensajes = false;
    public LogGenerico logMensajes = null;

    /**
     * Stays false until iniciar finishes; procesaComando rejects every command while it is false.
     */
    private boolean modoComandoPreparado = false;

    public String getTurno() {
        return turno;
    }

    /**
     * Any value other than "M" is announced as afternoon; a null value throws on equals.
     */
    public void setTurno(String nuevoTurno) {
        turno = nuevoTurno;
        System.out.println("** CAMBIADO TURNO A " + (turno.equals("M") ? "MAÑANA" : "TARDE") + " **");
    }

    /**
     * Order matters: Global.main is set first; logging is prepared before the configuration loads;
     * the single-instance check runs before the console is shown. Each failure shows a dialog and
     * ends the process with exit code -1.
     */
    public ServidorMain() {
        Global.main = this;
        consola = new PseudoConsola();
        consola.setSize(600, 500);
        consola.setLocationRelativeTo(null); // Centra la ventana en la pantalla
        prepararLogging();
        configuracion = Configuracion.getConfiguracion();
        if (!configuracion.cargar("ConfiguracionServidor.ini")) {
            JOptionPane.showMessageDialog(null, "ERROR AL CARGAR configuracionServidor.ini");
            System.exit(-1);
        }
        // When simultaneous running is not allowed, a second instance ends here with exit code 1
        // before its console appears.
        if (!configuracion.permitirEjecucionSimultanea) {
            checkServidorYaArrancado();
        }
        consola.setVisible(true);

        // The centre code must be non-empty and exactly five characters long; for example "1234"
        // passes the first check and fails the second. Only the length is tested.
        if (configuracion.codigoCentro.equals("")) {
            JOptionPane.showMessageDialog(null, "Falta el CODIGO de ADMINISTRACIÓN en ConfiguracionServidor.ini\nNO SE PUEDE CONTINUAR",
                    "ERROR FATAL", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        if (configuracion.codigoCentro.length() != 5) {
            JOptionPane.showMessageDialog(null, "El CODIGO de ADMINISTRACIÓN en ConfiguracionServidor.ini debe tener 5 digitos\nNO SE PUEDE CONTINUAR",
                    "ERROR FATAL", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }

        // Two alternatives: text between quote characters, captured without the quotes in group 1,
        // or a run of characters that are neither whitespace nor commas. For example MATA 'mesa
        // 3', X yields the tokens MATA, mesa 3 and X.
        rexTok = Pattern.compile("['\"]([^'\"]*)['\"]|([^\\s\\,]+)");
    }

    /** retorna la consola del servidor */
    public PseudoConsola getConsola() {
        return consola;
    }

    void actualizar() {

    }

    /**
     * iniciando la ejecucion se inician los componentes del sistema
     *
     */
    void iniciar() {
        // Without a database connection startup stops here silently, and nothing is started.
        BaseDatos baseDatos = BaseDatos.bd();
        if (baseDatos == null) {
            return;
        }
        //sincronizar hora
        sincronizador.sincronizar();

        // Must precede prepararBaseDatos, because comprobacionInicialTablas compares the stored
        // shift with this value.
        calculaTurno();
        // The duplicate check runs only when a server name is configured. If another server
        // answers, a dialog names its address and cerrarAplicacionSinEsperar ends the process, so
        // broadcast.iniciar is not reached.
        if (!configuracion.nombreServidor.equals("")) {
            broadcast = new BroadcastServidor();
            System.out.println("Comprobando otros servidores en ejecución");
            if (broadcast.existeAnterior(configuracion.nombreServidor)) {
                JOptionPane.showMessageDialog(null, "Servidor ATENEO '" + configuracion.nombreServidor + "' en " + broadcast.ipEncontrada);
                cerrarAplicacionSinEsperar();
            }
            broadcast.iniciar();

        }
        // Table structure and the server identifier are checked before any component reads the
        // tables.
        ActualizadorEstructuraBD aebd = new ActualizadorEstructuraBD();
        aebd.comprobarTablas();
        comprobarIdServidor();

        // gestorColas must exist before prepararBaseDatos, whose initial check reads its actions,
        // candidates, gaps, queues, messages and products tables.
        gestorColas = new GestorColas();
        prepararBaseDatos();
        arrancarQuickServer();
        prepararTransmisiones();
        arrancarServidorHttp();

        System.out.println("Base de datos activa " + configuracion.BaseDatosAte);
        System.out.println(" ");

        // Without a manager, gap management, resurrection and delay estimation are forced off,
        // whatever the ini file says.
        if (configuracion.modoSinGestor) {
            System.err.println("Funcionando SIN GESTOR (gestor en los operadores)");
            configuracion.gestionHuecosActivada = false;
            configuracion.resucitar = false;
            configuracion.estimarRetrasos = false;
        } else {
            System.err.println("Funcionando CON GESTOR (Recepcionista)");
        }

        if (configuracion.modoColaCero) {
            System.err.println("AutoenvioColaCero Activado Cola = " + configuracion.colaCero);
        }
        System.out.println(" ");

        // The queue manager starts before the main timer. listaHoy is created before
        // prepararTareas fills it.
        gestorColas.arranca();

        metronomo.setLapsoTimerPrincipal(configuracion.tiempoBucle);
        listaHoy = new ProgramadorTareas();
        metronomo.arrancarTimerPrincipal();

        prepararTareas();

        // From here on console commands are accepted.
        modoComandoPreparado = true;

        //Cierra la cola de autoenvío si quedó abierta
        gestorColas.tablaColas.cerrarColaAutoenvio();

    }

    /**
     * If the identifier is absent from the database, the explanatory dialog is shown and the
     * process exits; otherwise the value is stored in Global.idServidor for the rest of the run.
     */
    void comprobarIdServidor() {

        final String TEXTO_CONF_SIN_IDSERVIDOR = "ATENCIÓN\n"
                + "No se ha podido obtener el identificador de servidor en la b.d. Ateneo.\n"
                + "Ello es necesario para diferenciar las transmisiones de datos  cuando hay más de un servidor con el mismo código de oficina.\n"
                + "Si actualmente no hay más servidores transmitiendo en la oficina identificar con un '1'.\n"
                + "Si actualmente hay algún otro servidor transmitiendo en la oficina identificar con el numeral correspondiente; '2','3'...\n"
                + "Si se trata de un servidor que no debe transmitir (pruebas, formación...) identificar con un '0'.\n"
                + "Este identificador podrá ser modificado posteriormente desde la utilidad ConfiguraServidor.jar.\n";

        ConfiguracionEnBd cebd = new ConfiguracionEnBd();
        if (!cebd.IdServidorPresente()) {
            JOptionPane.showMessageDialog(null, TEXTO_CONF_SIN_IDSERVIDOR);
            cerrarAplicacionSinEsperar();
        }
        Global.idServidor = cebd.getIdServidor();

    }

    void prepararLogging() {
        // Gives an eight-character day, month and four-digit-year stamp shared by the message,
        // console and resurrectable log names.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
        String cadenaFecha = sdf.format(new Date());
        //abrir log de MENSAJES
        logMensajes = new LogGenerico("Forense_" + cadenaFecha + ".log", "mensajes");

        try {
            File logdir = new File("logs/");
            if (!logdir.exists()) {
                logdir.mkdir();
            }

            log = Logger.getLogger("Logger");
            //Fichero de log servidor.log rotativo con 5 copias
            FileHandler fh = new FileHandler("logs/servidor.log", 10000, 5);
            fh.setFormatter(new SimpleFormatter());
            log.addHandler(fh);
            // With FINEST on the logger, CONFIG records from logException are not filtered out at
            // the logger.
            log.setLevel(Level.FINEST);

        } catch (Exception exc) {
            JOptionPane.showMessageDialog(null, "No se ha podido iniciar el proceso de LOG");
            System.exit(-1);
        }
        Global.borrarLogsAntiguos("logs", "logConsola", 20);
        Global.borrarLogsAntiguos("logs", "logResucitables", 5);
        logConsola = "logs/logConsola_" + cadenaFecha + ".log";
        logResucitables = "logResucitables_" + cadenaFecha + ".log";
    }

    /**
     * Logs de excepcion al fichero de log
     */
    public static void logException(String s, Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        log.log(Level.CONFIG, "{0}\r\n{1}", new Object[]{s, sw.toString()});
    }

    /**
     * prepara la abstraccion hacia la base de datos y las estructuras que manejan sus datos en memoria
     *
     */
    public void prepararBaseDatos() {
        BaseDatos bd = BaseDatos.bd();
        if (bd == null) {
            JOptionPane.showMessageDialog(null, "No se pudo abrir la base de datos del programa"
                    + "\nAsegurese de que los ficheros se encuentran en la misma carpeta que el programa");
            System.exit(-1);
        }
        comprobacionInicialTablas();
        //prepara la tabla de puestos y la carga
        Global.tablaPuestos = new TablaPuestos();
        Global.tablaPuestos.cargarTabla();

    }

    /**
     * hace una comprobacion inicial al encender el sistema
     */
    void comprobacionInicialTablas() {
        BaseDatos bd = BaseDatos.bd();
        try {
            Timestamp hoy = new Timestamp(System.currentTimeMillis());

            TablaAcciones acciones = gestorColas.tablaAcciones;
            if (acciones.count() > 0) {
                //coge el turno del primer registro
                RegistroAcciones reg = acciones.registro(0);
                String turnoGrabado = reg.getTurno();
                Timestamp fecha = reg.getHoraUltimoMovimiento();
                //Comprobacion por si se ponen los valores de la tabla acciones a 0
                if (distintoDia(fecha, hoy) || !turnoGrabado.equals(turno)) {
                    gestorColas.LimpiarTablaAccionesPorTurno();
                    reiniciarContadoresColas();
                    gestorColas.tablaColas.reabrirColasCerradas();
                } else {
                    //pone a 0 los registros de acciones
                    acciones.ponerTodosACero();
                    acciones.recargar();
                }
            }
            TablaCandidatos candidatos = gestorColas.tablaCandidatos;
            // The same filter, appointments dated before today, is used for gaps, for copying to
            // history and for deleting. Gaps are purged even when there are no candidates.
            String filtro = "HoraCita < " + Fecha.formatoFechaSQLCorto(hoy);
            bd.borrarTabla("Huecos", filtro);
            if (candidatos.count() > 0) {
                //Depuracion de tabla
                bd.depurarTablaCandidatos();
                String campos = "Nif, Nombre, HoraCita, Estado, HoraCalculada, HoraAtendido, HoraPresente,  HoraCalculada2, Turno, CitaMultiple, NumeroTicket, Cola, Operador, HoraFinalizado, codigoEstadistico, citaVinculada, codigoGestor, NIU, Mesa, HoraPresente2, NombreCola, GHuecos, DNIe, Centro, Origen, CP, Notas";
                // Copying to HistoricoCandidatos must happen before the delete on the next step,
                // or those rows would be lost; the field list must match both tables.
                bd.MoverTabla("Candidatos", "HistoricoCandidatos", campos, filtro);
                //borrar de candidatos
                bd.borrarTabla("Candidatos", filtro);
                // The in-memory table is cleared and reloaded so that it matches the pruned
                // database table, and then queue averages are recomputed from the enlarged
                // history.
                candidatos.borrarTabla();
                candidatos.recargar();
                actualizarMediasTiempo();
            }
            gestorColas.tablaHuecos.recargar();
            //borrar tablas 
            gestorColas.tablaMsjGestores.limpiar();
            gestorColas.tablaProductos.limpiar();
        } catch (Exception er) {
            log.log(Level.SEVERE, "ERROR en el proceso de Actualizacion de tablas: {0}", er.getMessage());
        }
    }

    void prepararTransmisiones() {
    }

    /**
     * elimina entradas antiguas de la tabla con registros de transmisiones
     */
    void limpiarTransmisiones() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -30);
            String fechasql = Fecha.formatoFechaSQLCorto(calendar.getTime());
            BaseDatos bd = BaseDatos.bd();
            String sql = "DELETE  FROM TRANSMISIONES WHERE fecha < " + fechasql;
            bd.SQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * calcula la media de tiempo de atencion a cada cita para poner esta estimacion de tiempo a las citaa atendidas.
     */
    void actualizarMediasTiempo() {
        try {
            BaseDatos bd = BaseDatos.bd();
            String sqlMedias = "UPDATE Colas "
                    + "Set tiempoMedio=tiempo " + "FROM(SELECT Cola, FLOOR(AVG(DATEDIFF(s, HoraAtendido, HoraFinalizado)) * 1.15) AS tiempo " + "FROM (SELECT Cola, HoraAtendido, HoraFinalizado "
                    + "    FROM dbo.HistoricoCandidatos "
                    + "    WHERE HoraFinalizado > DATEADD(wk, - 2, GETDATE()) AND "
                    + "    DATEDIFF(s, HoraAtendido, HoraFinalizado) > 180) subconsulta "
                    + "    GROUP BY Cola) as medias WHERE Colas.Cola = medias.cola";
            bd.SQL(sqlMedias);
        } catch (Exception e) {
            log.log(Level.WARNING, "Error al recalcular el tiempo medio de las colas:\n{0}", e.getMessage());
        }
    }

    /**
     * @return true si lo que hay entre las fecha1 y fecha2 no pertenece al misimo dia
     */
    boolean distintoDia(Timestamp f1, Timestamp f2) {
        GregorianCalendar c1 = new GregorianCalendar();
        c1.setTimeInMillis(f1.getTime());
        GregorianCalendar c2 = new GregorianCalendar();
        c2.setTimeInMillis(f2.getTime());
        return (c1.get(GregorianCalendar.YEAR) != c2.get(GregorianCalendar.YEAR)
                || c1.get(GregorianCalendar.DAY_OF_YEAR) != c2.get(GregorianCalendar.DAY_OF_YEAR));
    }

    /**
     * The database is reset first and the in-memory queue table is then reloaded from it, so the
     * two stay consistent; on failure only a warning is logged.
     */
    public void reiniciarContadoresColas() {
        try {
            BaseDatos.bd().SQL("UPDATE colas SET numero = 0");
            gestorColas.tablaColas.recargar();
        } catch (Exception exc) {
            log.log(Level.WARNING, "ERROR al poner a CERO los contadores de las colas:\n{0}", exc.getMessage());
        }
    }

    /**
     * comprobar si ya hay una instancia de la aplicación ejecutándose.
     */
    public static void checkServidorYaArrancado() {
        InstanciaUnica iu = new InstanciaUnica("ServidorAteneo");
        if (iu.isAppActive()) {
            System.exit(1);
        }
    }

    /**
     * arranca el servidor que escucha las comunicaciones procedente de los clientes
     *
     */
    void arrancarQuickServer() {
        try {
            //Usar QuickServer Simple Server API
            servidorQuick = new QuickServer();

            //Creamos un objeto de QuickServerConfig
            QuickServerConfig qsConfig = new QuickServerConfig();
            ServerMode serverMode = new ServerMode();
            serverMode.setBlocking(true);
            qsConfig.setServerMode(serverMode);
            qsConfig.setPort(configuracion.ipPort);
            qsConfig.setBindAddr(InetAddress.getLocalHost().getHostAddress());
            qsConfig.setName(nombreServidor + " " + version + "." + release);
            qsConfig.setTimeout(-1);
            //se definen los datos, o objetos, residentes del cliente
            qsConfig.setClientEventHandler("servidor.comunicaciones.ManejadorCliente");
            qsConfig.setClientCommandHandler("servidor.comunicaciones.ManejadorCliente");
            qsConfig.setClientBinaryHandler("servidor.comunicaciones.ManejadorCliente");
            qsConfig.setClientData("servidor.comunicaciones.DatosCliente");
            //Iniciamos el servidor con le objeto QuickServerConfig
            servidorQuick.initServer(qsConfig);
            servidorQuick.setLoggingLevel(Level.WARNING);
            //Arranca el servidor
            servidorQuick.startServer();
        } catch (Exception e) {
            //Si ha habido una excepción, algo ha fallado en el arrancado de QuickServer
            String txt = "Error en el servidor " + e.getMessage();
            log.severe(txt);
            JOptionPane.showMessageDialog(null, txt);
            System.exit(-1);
        }
    }

    /**
     * calcula el turno de trabajo del dia. Manana(M) si es antes de la hora del turno de tarde configurada. En caso contrario tarde(T)
     */
    public void calculaTurno() {
        Date ahora = new Date();

        if (ahora.before(configuracion.horaTurnoTarde)) {
            turno = "M";
        } else {
            turno = "T";
        }
    }

    /**
     * genera tareas a medianoche, al comenzar manana, al comenzar tarde... etc
     */
    public void prepararTareas() {
        //lanzar recepcion candidatos
        tarea_recibirCandidatosIntranet();
        //Liberación ocasional de memoria
        tarea_crearTareaLiberarMemoria();
        //crear tarea cambio de turno
        listaHoy.crearTareaTurno(configuracion.horaTurnoTarde);
        //tareas pendientes
        listaHoy.crearTareaCierre();

        if (!comprobarSiEjecutado("backup", "T")) {
            listaHoy.crearTareaBackup("22:30:00");
        }
        for (Configuracion.ScriptUsuario su : Configuracion.getConfiguracion().scriptsUsuario) {
            String scriptName = su.path.toLowerCase();
            if (scriptName.equals("releertablas")) {
                listaHoy.crearTareaReleer(su.hora);
            } else if (scriptName.startsWith("depura") && !scriptName.contains(".")) {
                configurarDepuracion("SI");
                configuracion.modoDepuracion = true;
            } else {
                listaHoy.crearTareaScriptUsuario(su.hora, su.path, su.params);
            }
        }
    }

    /**
     * Recepción de candidatos de la Red Administrativa.
     * Programa tarea para leer la cita en torno al horario de ejecución definido
     * */
    public void tarea_recibirCandidatosIntranet() {
        //La hora de ejecución definida en .ini se ajusta aleatoriamente unos minutos
        Date horaI = Fecha.ajusteAleatorioHora(Fecha.convertirHora(configuracion.horaEjecucionRecepcion), 5);
        // The reread uses the same adjusted time horaI, so both tasks share one instant.
        listaHoy.crearTareaGenerarCitas(horaI);
        //A la misma hora se lanza un RELEER TABLAS para saber si hay nuevos clientes.
        listaHoy.crearTareaReleer(horaI);
    }

    /**
     * Liberar memoria de SQL Server
     * Hace una comprobación diaria a una hora definida, y si se requiere se ejecuta de una vez
     * */
    public void tarea_crearTareaLiberarMemoria() {
        //Hora de comprobación de la necesidad de liberar memoria
        Date horaI = Fecha.convertirHora("01:00:00");
        // The 01:00:00 check is scheduled only when ajustarMemoriaSQL is enabled.
        if (configuracion.ajustarMemoriaSQL) {
            listaHoy.crearTareaLiberarMemoria(horaI);
        }
    }

    boolean esteServidorTransmite() {
        return false;
    }

    /**
     * comprueba si la tarea ya se ha ejecutado en el día de hoy.
     *
     */
    public boolean comprobarSiEjecutado(String programa, String parametros) {
        // Passes the program, its parameters and the 00:00:01 time to comprobarTransmisiones,
        // which gives the answer.
        Date fecha = Fecha.convertirHora("00:00:01");

        return BaseDatos.bd().comprobarTransmisiones(programa, parametros, fecha);
    }

    public void tarea_enviarResultadosIntranet() {
    }

    /**
     * cierra la aplicacion solo cuando se ordena salir
     *
     */
    public void cerrarAplicacion() {
        try {
            listaHoy.ejecutarTareasPendientesObligatorias();
            Global.sleep(3000);
            esperarTareasPendientes();
            System.out.println("Ejecutadas tareas pendientes");
            Global.modoAutomatico = false;
            System.out.println("Paso a Modo Manual");
            configuracion.apagarOperadoresFantasma = false;
            System.out.println("Desactivo comprobacion 'fantasmas'");
            servidorHttp.stop();
            servidorQuick.stopServer();
            System.out.println("QuickServer detenido");
            gestorColas.esperarAColaVacia();
            System.out.println("Cola de mensajes vacia");
            BaseDatos.bd().cerrar();
            System.out.println("Base de Datos cerrada");
            metronomo.pararTimerPrincipal();
            consola.guardarPendiente(logConsola);
            System.out.println("Consola guardada");
        } catch (Exception exc) {
            log.info("Error cerrando la aplicación");
        }
        logMensajes.cerrar();
        System.out.println("FIN DEL PROCESO");
        Global.sleep(3000);
        System.exit(0);
    }

    /**
     * Stops the listener, closes the database and saves the console without waiting for tasks or
     * queues. Errors are ignored, so the exit with 0 is still reached.
     */
    public void cerrarAplicacionSinEsperar() {
        try {
            servidorQuick.stopServer();
            BaseDatos.bd().cerrar();
            consola.guardarPendiente(logConsola);
        } catch (Exception e) {
        }
        logMensajes.cerrar();
        System.exit(0);
    }

    /**
     * envia mensajes de desconexion a cada cliente para terminar su ejecucion correctamente
     *
     */
    void apagarClientes() {
        gestorColas.apagarClientes();
    }

    /**
     * apaga los clientes y reinicia mediante script
     *
     */
    public void cierreYApertura() {
        esperarTareasPendientes();
        apagarClientes();
        if (!BaseDatos.bd().recuperacionActivada) {
            gestorColas.tablaHuecos.borrarTabla();
        }
        EjecutarExterno.reiniciarMedianteScript();
    }

    /**
     * reinicia el servidor mediante script tras esperar las tareas pendientes
     *
     */
    public void reiniciar() {
        esperarTareasPendientes();
        EjecutarExterno.reiniciarMedianteScript("10000");
    }

    /**
     * Polls once a second; after 600000 ms of accumulated sleep (600 rounds) it lists the tasks
     * still running and stops waiting, returning even though they have not ended.
     */
    void esperarTareasPendientes() {
        if (listaHoy.hayTareasEnEjecucion()) {
            System.err.println("Hay tareas programadas en ejecución");
            listaHoy.mostrarTareasEnEjecucion();
            System.err.println("Se cancelarán transcurridos 10 minutos.");
            System.err.println("Esperando a que terminen.");
            consola.refrescaVisor();
        }
        int tiempoAcumulado = 0;
        int tiempoBucle = 1000;
        while (listaHoy.hayTareasEnEjecucion()) {
            consola.refrescaVisor();
            Global.sleep(tiempoBucle);
            tiempoAcumulado += tiempoBucle;
            if (tiempoAcumulado >= (600000)) {
                // ya esperé suficiente. 10 minutos.
                System.err.println("** No se terminaron las tareas:");
                listaHoy.mostrarTareasEnEjecucion();
                break;
            }
        }

    }

    /**
     * orden de consola: codigo de comando y parametros.
     * El comando se identifica por sus primeras letras; los espacios en blanco iniciales se ignoran.
     */
    class CodOrden {

        /**
         * 9999 matches no case and falls to the default branch. After preprocesaOrden, params
         * holds at least two elements, so params[1] is always readable.
         */
        public int code = 9999;
        public String[] params;
    }

    /**
     * procesa mensajes de operadores y stands
     */
    public void mensajeExterno(String txt) {
        consola.textoExterno(txt);
    }

    /**
     * Builds the token list, padding to at least two entries: empty input gives ["", ""] and
     * "LIST" gives ["LIST", ""]. The first table entry that the first token starts with sets code
     * to its index. For example "ESTADO" matches ESTA, giving 16, and "RUNT X" skips RUN1 and
     * matches RUNT, giving 21. Matching is case-sensitive, so "quit" gets no code. Since switch
     * cases use these positions, inserting an entry shifts every case after it.
     */
    void preprocesaOrden(String comando, CodOrden co) {
        final String[] ordenes = {"QUIT", "EXIT", "SALI", "LIST", "RELE", "CRC", "RESE", "CARG", "TURN", "VERS", "AYUD", "HELP", "?", "TEST", "MATA", "DESA", "ESTA", "IMPR", "COLA", "PING", "RUN1", "RUNT", "HUEC", "ACTI", "DEPU", "HORA"};
        ArrayList<String> atok = new ArrayList<>();

        Matcher match = rexTok.matcher(comando);
        while (match.find()) {
            atok.add(null != match.group(1) ? match.group(1) : match.group(0));
        }
        if (atok.isEmpty()) {
            atok.add(""); // comando vacio
        }
        if (atok.size() == 1) {
            atok.add(""); // poner al menos un token mas, aunque nulo
        }
        // The list always holds at least two items, so toArray returns a new array of the list's
        // size.
        String[] tok = atok.toArray(new String[1]);

        for (int i = 0; i < ordenes.length; i++) {
            if (tok[0].startsWith(ordenes[i])) {
                co.code = i;
                break;
            }
        }
        co.params = tok;
    }

    /**
     * Returns false only while startup is unfinished; parameter errors and unknown commands still
     * return true.
     */
    public boolean procesaComando(String comando) {
        if (!modoComandoPreparado) {
            System.out.println("Consola aún no disponible. Espere unos segundos y repita comando");
            return false;
        }
        CodOrden co = new CodOrden();
        preprocesaOrden(comando, co);
        switch (co.code) {
            case 0:
            case 1:
            case 2:
                //salir
                cerrarAplicacion();
                break;
            case 3:
                //listar
                gestorColas.listar(co.params[1]);
                break;
            case 4:
                //releer tablas
                gestorColas.autoMensaje(MensajeInterno.MSG_REFRESCA_TABLAS);
                break;
            case 5:
                //CRC
                break;
            case 6:
                if (co.params[1].startsWith("CONT")) {
                    reiniciarContadoresColas();
                    System.out.println("Contadores de Colas a CERO");
                }
                break;
            case 7:
                if (co.params[1].startsWith("MESA")) {
                    gestorColas.autoMensaje(MensajeInterno.MSG_REFRESCA_TABLAPUESTOS);
                }
                break;
            case 8:
                // Only exactly "M" or "T" is accepted; the letter is appended to the shift-change
                // message.
                if (co.params[1].equals("M") || co.params[1].equals("T")) {
                    gestorColas.autoMensaje(MensajeInterno.MSG_CAMBIO_TURNO + co.params[1]);
                } else {
                    System.out.println("ERROR: ESPECIFIQUE TURNO M Ó T");
                }
                break;
            case 9:
                mostrarEstado();
                break;
            case 10:
            case 11:
            case 12:
                mostrarAyuda();
                break;
            case 13:
                //test
                if (configuracion.modoTest) {
                    // Appends every token after the first followed by "|", so "TEST A B" sends
                    // "A|B|".
                    String mensaje = "";
                    if (co.params.length > 1) {
                        for (int i = 1; i < co.params.length; i++) {
                            mensaje += co.params[i] + "|";
                        }
                    }
                    gestorColas.autoMensaje(MensajeInterno.MSG_EJECUTA_TEST + mensaje);
                } else {
                    System.out.println("ERROR. COMANDO NO IMPLEMENTADO");
                }
                break;
            case 14:
                //matar conexion
                if (co.params[1].equals("TODOS")) {
                    gestorColas.autoMensaje(MensajeInterno.MSG_MATAR_OPERADORES + "ADIOS");
                } else if (co.params[1].startsWith("ADMI")) {
                    // MATA ADMI needs the administrator's number as a third token.
                    if (co.params.length < 3) {
                        System.err.println("Faltan parámetros");
                        return true;
                    }
                    gestorColas.autoMensaje(MensajeInterno.MSG_MATAR_ADMINISTRADOR + co.params[2]);
                } else if (co.params[1].startsWith("MONI")) {
                    gestorColas.autoMensaje(MensajeInterno.MSG_MATAR_MONITORES);
                } else {
                    gestorColas.autoMensaje(MensajeInterno.MSG_MATAR_OPERADOR + co.params[1]);
                }
                break;
            case 15:
                if (co.params[1].startsWith("MONI")) {
                    configuracion.desactivarComprobacionMonitores();
                    System.out.println("Comprobación de monitores DESACTIVADA");
                }
                break;
            case 16:
                //ESTADO
                mostrarEstado();
                break;
            case 17:
                //IMPRIMIR LISTA
                if (co.params[1].startsWith("LIST")) {
                    imprimirListado();
                }
                break;
            case 18:
                gestorColas.informarEstadoCola();
                break;
            case 19:
                ping(co.params[1]);
                break;
            case 20: //RUN 
                // RUN1 needs at least three tokens and a non-empty second one.
                if (co.params.length < 3 || co.params[1].equals("")) {
                    System.err.println("Faltan parámetros");
                    return true;
                }
                gestorColas.operadorRun(co.params);
                break;
            case 21:
                if (co.params.length < 2 || co.params[1].equals("")) {
                    System.err.println("Faltan parámetros");
                    return true;
                }
                // The command word is replaced by null before the tokens are passed on; a second
                // token starting with REIN restarts the operators instead.
                co.params[0] = null;
                if (co.params[1].startsWith("REIN")) {
                    gestorColas.operadores.reiniciar();
                } else {
                    gestorColas.operadorRun(co.params);
                }
                break;
            case 22:
                if (co.params[1].startsWith("GEST")) {
                    gestorColas.gestores.listarHuecos();
                }
                break;
            case 23:
                if (co.params[1].startsWith("MONI")) {
                    configuracion.activarComprobacionMonitores();
                    System.out.println("Comprobación de monitores ACTIVADA");
                }
                break;
            case 24:
                configurarDepuracion(co.params[1]);
                break;
            case 25:
                gestorColas.gestores.pedirHoraGestores();
                break;
            default:
                System.out.println("ERROR. COMANDO NO IMPLEMENTADO");
                break;
        }
        return true;
    }

    void imprimirListado() {
        ImpresionListadoCita implis = new ImpresionListadoCita();
        implis.imprimir();
    }

    /**
     * "NO" stops and discards the pinger. Any other value creates one if needed, together with the
     * day's ping log, and hands it to the queue manager with the parameter.
     */
    void ping(String param) {
        if (param.equals("NO")) {
            if (pinger != null) {
                pinger.parar();
                pinger = null;
            }
        } else {
            if (pinger == null) {
                pinger = new Pinger();
                generaLogPing();
            }
            gestorColas.ping(pinger, param);
        }
    }

    /**
     * programa el ping periódico a un cliente.
     */
    public void pingCliente(Cliente cli) {
        // Each call adds the client as a destination and calls comenzar(180) again on the shared
        // pinger.
        if (pinger == null) {
            pinger = new Pinger();
            generaLogPing();
        }
        pinger.nuevoDestino(cli);
        pinger.comenzar(180);
    }

    /**
     * If the day's file already exists, logMensajesSalientes is left unchanged, which may be null
     * in a fresh run.
     */
    void generaLogPing() {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
        String cadenaFecha = sdf.format(new Date());
        String nombre = "logPing_" + cadenaFecha + ".log";
        File logping = new File(nombre);
        if (!logping.exists()) {
            logMensajesSalientes = new LogGenerico(nombre, "Ping a clientes");
        }
    }

    public void test(String[] params) {
        listaHoy.crearTareaCierreYa();
    }

    void arrancarServidorHttp() {
        // The console is disabled while the HTTP server starts and enabled again afterwards.
        consola.desactivar();
        servidorHttp = new ServidorHttp();
        servidorHttp.start();
        consola.activar();
        //Añade usuarios temporales
        configuracion.usuariosAutorizados.add("ateneo:PASSWORD_PLACEHOLDER_1");
        configuracion.usuariosAutorizados.add("ateneo:PASSWORD_PLACEHOLDER_2");
    }

    /**
     * Memory is shown in kilobytes using integer division and grouped digits. The array from
     * obtenerEstado must hold at least ten entries; entry 9 equal to "RECUP SI" adds the recovery
     * banner.
     */
    void mostrarEstado() {
        DecimalFormat dcf = new DecimalFormat("###,###,###");
        String[] datos = gestorColas.obtenerEstado();
        long memTotal = Runtime.getRuntime().totalMemory();
        long memOcupada = memTotal - Runtime.getRuntime().freeMemory();
        System.out.println("\n" + consola.getTitle() + "\n"
                + "corriendo en " + System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + "\n"
                + "   memoria total:   " + dcf.format(memTotal / 1024) + " K\n"
                + "   memoria ocupada: " + dcf.format(memOcupada / 1024) + " K\n"
                + "ESTADO DEL SERVIDOR:\n"
                + "Modo:               " + datos[0] + "\n"
                + "Comprob. monitores: " + datos[1] + "\n"
                + "Recepcionista:      " + datos[2] + "\n"
                + "Presentes:          " + datos[3] + "\n"
                + "Operadores:         " + datos[4] + "\n"
                + "TURNO:              " + datos[5] + "\n"
                + "Prior. cita previa: " + datos[6] + "\n"
                + "Gestión huecos:     " + datos[7] + "\n"
                + "Base de datos en:   " + datos[8]
        );
        if (datos[9].equals("RECUP SI")) {
            System.out.println("* ACTIVADO MODO RECUPERACION SQLSERVER * \n");
        }
    }

    /**
     * "SI" opens the message log and "NO" closes it. Any other value, such as the empty second
     * token of a bare DEPU, changes nothing, and the current state is printed in every case.
     */
    void configurarDepuracion(String modo) {
        switch (modo) {
            case "SI":
                logMensajes.abrir();
                guardarMensajes = true;
                break;
            case "NO":
                logMensajes.cerrar();
                guardarMensajes = false;
                break;
        }
        System.out.println("DEPURACION: ");
        System.out.println(" Guardar mensajes: " + (guardarMensajes ? "SI" : "NO"));
    }


    void mostrarAyuda() {
        System.out.println(
                "Comandos implementados:\n"
                + "LISTAR\n"
                + "    listar clientes conectados\n"
                + "LISTAR ADMINISTRADORES\n"
                + "LISTAR GESTORES\n"
                + "LISTAR OPERADORES\n"
                + "LISTAR MONITORES\n"
                + "    listar solo los especificados\n"
                + "TURNO M ó TURNO T\n"
                + "    forzar cambio de turno a MAÑANA o TARDE.\n"
                + "RELEER\n"
                + "    recargar a memoria todas las tablas\n"
                + "RESET CONTADORES\n"
                + "    poner a CERO numeradores de tiques\n"
                + "CARGAR MESAS\n"
                + "    recargar tabla de PUESTOS con asignación de capacidades a mesas\n"
                + "MATAR TODOS ó NUM_MESA\n"
                + "    desconecta todos los operadoes o la mesa indicada\n"
                + "DESACTIVAR MONITORES\n"
                + "    desactivar comprobación de monitores\n"
                + "IMPRIMIR LISTADO\n"
                + "    imprimir lista de cita previa en su estado actual\n"
                + "ESTADO ó VERSION\n"
                + "    mostrar la versión del programa\n"
                + "    y el estado actual del servicio\n"
                + "AYUDA ó HELP ó ?\n"
                + "    mostrar esta ayuda\n"
                + "SALIR ó QUIT ó EXIT\n"
                + "    cerrar el programa\n\n"
                + "Todos los comandos pueden abreviarse a las 4 primeras letras\n"
        );
    }

    /**
     * Recuperar variables del entorno de windows
     */
    static String pideVariableEntorno(String varName) {
        try {
            return System.getenv(varName);
        } catch (Exception exc) {
            return "";
        }
    }

    //#####programa principal
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The DEBUG check runs before construction. args is assigned after the constructor, so
        // only iniciar and later code can see the parameters.
        Configuracion.comprobarDEBUG();
        ServidorMain sm = new ServidorMain();
        sm.args = new Parametros(args);
        sm.iniciar();
    }
}
