/*
 * Carries server-side commands through the same processing as client messages. They are built
 * either from text with a handler or from a code and a '|' separated string with no handler.
 * procesar dispatches each code to the queue manager, the tables, the configuration, the database
 * or the main application. Every exception is logged and the command is dropped.
 * MSG_CIERRE_CLIENTE acts only on clienteTratado, which whoever builds the message must set before
 * it is processed.
 */
package servidor.comunicaciones;

import java.util.Date;
import java.util.logging.Level;

import org.quickserver.net.server.ClientHandler;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.clientes.Cliente;
import servidor.datos.BaseDatos;
import servidor.utiles.Global;

public class MensajeInterno extends Mensaje {
    public static final int MSG_ENVIA_CONTRIBUYENTE_A_MESA = 501;          // para fijarse si se puede enviar algún contribuyente a una mesa

    public static final int MSG_ENVIA_REGISTRO_A_ADMINISTRADORES = 502;
    public static final int MSG_CIERRE_CLIENTE = 503;                      // cierra la conexión de un cliente
    public static final int MSG_REFRESCA_TABLAPUESTOS = 504;               // recarga la tabla de puestos
    public static final int MSG_CAMBIO_TURNO = 505;
    public static final int MSG_EJECUTA_TEST = 506;
    public static final int MSG_EJECUTA_TIMER_METRONOMO = 507;
    public static final int MSG_REFRESCA_TABLAS = 508;
    
    public static final int MSG_ACTUALIZAR_CONMUTADORES = 512;
    public static final int MSG_MATAR_OPERADORES = 514;
    public static final int MSG_MATAR_OPERADOR = 515;
    public static final int MSG_RECONECTAR_BD = 516;
    public static final int MSG_MATAR_ADMINISTRADOR = 517;
    public static final int MSG_MATAR_MONITORES = 518;
    
    public static final int MSG_SALVAR_DATOS   = 519; // salva datos
    public static final int MSG_HUECOS_CADUCADOS = 520;
    
    public static final int MSG_DESPIERTA = 522;

    public static final int MSG_CIERRE_INCONDICIONAL = 599;

    /**
     * Target of MSG_CIERRE_CLIENTE; left null, that command does nothing.
     */
    public Cliente clienteTratado = null;

    public MensajeInterno(String cadena, ClientHandler handler) {
        super(cadena, handler);
        // Each message is stamped at creation, not when processed.
        marcaTiempo = new Date();
    }

    /**
     * Builds a command with no connection: code 505 with content "T" gives text "505T", and the
     * content is split on '|' by Global.split. With null content, params is left as it was, so
     * commands that read params[0] then fail and are logged.
     */
    public MensajeInterno(int codigo, String contenido) {
        handler = null;
        this.codigo = codigo;
        textoMensaje = codigo + contenido;
        marcaTiempo = new Date();
        if (contenido != null)
            params = Global.split(contenido, '|');
        // Marked ok here directly, since no text is parsed that could fail.
        ok = true;
    }

    public void procesar() {
        try {
            switch (codigo) {
                case MSG_ENVIA_CONTRIBUYENTE_A_MESA:
                    GestorColas.getGestor().enviaPresenteAMesa();
                    break;
                case MSG_CIERRE_CLIENTE:
                    // The null check lets a close command with no client be a no-op.
                    if (clienteTratado != null)
                        clienteTratado.cerrarConexion();
                    break;
                case MSG_REFRESCA_TABLAPUESTOS:
                    Global.tablaPuestos.cargarTabla();
                    System.out.println("Recargada tabla de asignacion de capacidades a MESAS");
                    break;
                case MSG_CAMBIO_TURNO:
                    // params[0] is passed as the new shift.
                    GestorColas.getGestor().cambioDeTurno(params[0]);
                    break;
                case MSG_EJECUTA_TEST:
                    Global.main.test(params);
                    break;
                case MSG_EJECUTA_TIMER_METRONOMO:
                    Global.main.metronomo.tickMetronomo();
                    break;
                case MSG_REFRESCA_TABLAS:
                    GestorColas.getGestor().releerTablas();
                    break;
                case MSG_ACTUALIZAR_CONMUTADORES:
                    // Reloads the configuration values that can change while running, passing
                    // true.
                    Configuracion.getConfiguracion().cargarValoresEnCaliente(true);
                    break;
                case MSG_MATAR_OPERADORES:
                    GestorColas.getGestor().operadores.apagarOperadores(params[0]);
                    break;
                case MSG_MATAR_OPERADOR:
                    GestorColas.getGestor().operadores.apagarOperador(params[0]);
                    break;
                case MSG_RECONECTAR_BD:
                    BaseDatos.bd().procesoRecuperacion();
                    break;
                case MSG_MATAR_ADMINISTRADOR:
                    GestorColas.getGestor().administradores.apagarAdministrador(params[0]);
                    break;
                case MSG_MATAR_MONITORES:
                    GestorColas.getGestor().apagarMonitores();
                    break;
                case MSG_HUECOS_CADUCADOS:
                    GestorColas.getGestor().tablaHuecos.borarCaducados();
                    break;
                case MSG_SALVAR_DATOS:
                    GestorColas.getGestor().salvarDatos(params[0]);
                    break;
                case MSG_DESPIERTA:
                    GestorColas.getGestor().despierta();
                    break;
                case MSG_CIERRE_INCONDICIONAL:
                    cierreIncondicional();
                    break;
            }
        } catch (Exception exc) {
            // Logs the message text and the exception's message only, without a stack trace.
            ServidorMain.log.log(Level.WARNING, "Error procesando mensaje interno:\n{0}\n{1}", new Object[]{toString(), exc.getMessage()});
        }
    }
    
    /**
     * Acts only when the first parameter equals "cierreIncondicional", ignoring case, so a bare
     * code 599 does nothing.
     */
    public void cierreIncondicional() {
        // On a thread of its own: the shutdown waits for this queue thread to empty the queue
        if (params.length > 0 && params[0].equalsIgnoreCase("cierreIncondicional"))
            new Thread(Global.main::cerrarAplicacion).start();
    }
}
