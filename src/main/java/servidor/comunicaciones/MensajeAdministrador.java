/*
 * Decodes a message from an administrator client and dispatches it by its numeric code to the
 * GestorColas singleton, to the Administrador attached to the connection, or to Global.main. The
 * CONEXION message creates that Administrador and stores it in the connection's DatosCliente, and
 * the other handlers read it back from there. Any exception raised while handling a message is
 * logged as a warning and the message is dropped with no reply. This includes a missing parameter
 * index or a failed cast of the connection's client.
 */
package servidor.comunicaciones;

import org.quickserver.net.server.ClientHandler;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.clientes.Administrador;
import servidor.utiles.Global;

public class MensajeAdministrador extends Mensaje {

    /**
     * Request codes 101 to 117 come from the administrator; CONEXION is also reused as the code of
     * the reply sent by nuevoAdministrador.
     */
    public static final int CONEXION = 101;                // Enviado al conectarse por primera vez
    public static final int INICIAR_MODO_AUTOMATICO = 105; // Para indicar que se pasa a automatico (solicitud)
    public static final int PEDIR_HISTORICO_TICKET = 106;  // Peticion de historico de ticket
    public static final int PEDIR_DATOS_TICKET = 107;      // Peticion de datos de ticket
    public static final int CAMBIA_CAPACIDADES = 108;
    public static final int CERRAR_COLA = 109;
    public static final int REPETIR_ENVIO = 110;
    public static final int REPETIR_RECEPCION = 111;
    public static final int ENVIAR_ACCIONES = 112;
    public static final int MODIFICAR_UMBRAL_SUSTITUTOS = 113; // Cambiar numero de operadores para avisar de sustitutos
    public static final int NUEVO_OPERADOR = 114;
    public static final int GENERAR_HUECOS = 115; // peticion para generar huecos
    public static final int OCUPAR_HUECOS = 116;  // peticion para ocupar tramo de huecos
    public static final int SOLICITO_HUECOS = 117; // pide lista de huecos para operador

    /**
     * Codes 120 to 131 carry text messages, acknowledgements and file or certificate requests
     * between users.
     */
    public static final int MENSAJE_A_OPERADOR = 120;      // Envio de mensaje de texto
    public static final int MENSAJE_A_GESTOR = 121;        // Envio de mensaje de texto
    public static final int MENSAJE_RECIBIDO = 122;        // Usuario destino confirma recepción
    public static final int MENSAJE_A_OPERADORES = 123;    // Envio de mensaje de texto a multiples operadores
    public static final int ENVIAR_LISTA_ADMINISTRADORES = 124; // Administrador solicita lista de administradores
    public static final int ENVIO_MENSAJE_PARA_ADMINISTRADORES = 125;
    public static final int ENVIO_FICHERO_NOTIFICACIONES = 126;
    public static final int ENVIO_FICHERO_PRESENTES = 127;
    public static final int ENVIO_MODI_RANGO = 128;
    public static final int ENVIO_CERTIFICADO = 130;
    public static final int PEDIR_FICHERO_TICKET = 131;

    public static final int MENSAJE_TEXTO_EXTERNO = 150; // Mensaje de texto externo


    public MensajeAdministrador(String cadena, ClientHandler handler) {
        super(cadena, handler);
    }

    /**
     * Codes with no matching case fall out of the switch and nothing happens.
     */
    public void procesar() {
        try {
            switch (codigo) {
                case CONEXION:
                    // A CONEXION without parameters still registers the administrator, with an
                    // empty display name.
                    if (params.length == 0)
                        nuevoAdministrador("");
                    else
                        nuevoAdministrador(params[0]);
                    break;
                case INICIAR_MODO_AUTOMATICO:
                    intentarModoAutomatico();
                    break;
                case PEDIR_HISTORICO_TICKET:
                    // params[0] identifies the ticket, and the reply goes to the client object
                    // stored on this connection by an earlier CONEXION.
                    GestorColas.getGestor().enviarDatosHistoricosTicket(params[0],
                            ((DatosCliente) handler.getClientData()).cliente);
                    break;
                case PEDIR_DATOS_TICKET:
                    GestorColas.getGestor().enviarDatosTicket(params[0],
                            ((DatosCliente) handler.getClientData()).cliente);
                    break;
                case CAMBIA_CAPACIDADES:
                    GestorColas.getGestor().cambiaCapacidades(this);
                    break;
                case CERRAR_COLA:
                    // Needs three parameters; with fewer, the array index error is caught below
                    // and only logged.
                    GestorColas.getGestor().cerrarCola(params[0], params[1], params[2]);
                    break;
                case REPETIR_ENVIO:
                    GestorColas.getGestor().repetirEnvio(params[0], params[1]);
                    break;
                case REPETIR_RECEPCION:
                    GestorColas.getGestor().repetirRecepcion();
                    break;
                case ENVIAR_ACCIONES:
                    ((Administrador) ((DatosCliente) handler.getClientData()).cliente).enviarAccionesHoy();
                    break;
                case MODIFICAR_UMBRAL_SUSTITUTOS:
                    GestorColas.getGestor().modificarUmbralSustitutos(params[0], params[1]);
                    break;
                case NUEVO_OPERADOR:
                    GestorColas.getGestor().altaOperador(params[0], params[1], params[2]);
                    break;
                case GENERAR_HUECOS:
                    // The whole parameter array is handed over, so the handler decides how many
                    // fields it reads.
                    GestorColas.getGestor().generarHuecos(params);
                    break;
                case OCUPAR_HUECOS:
                    GestorColas.getGestor().ocuparHuecos(params);
                    break;
                case SOLICITO_HUECOS:
                    GestorColas.getGestor().enviarHuecosAdministrador(params,
                            ((DatosCliente) handler.getClientData()).cliente);
                    break;
                case MENSAJE_A_OPERADOR:
                    GestorColas.getGestor().mensajeDeAdministradorAOperador(this);
                    break;
                case MENSAJE_A_GESTOR:
                    GestorColas.getGestor().mensajeDeAdministradorAGestor(this);
                    break;
                case MENSAJE_RECIBIDO:
                    GestorColas.getGestor().mensajeRecibido(params[0]);
                    break;
                case MENSAJE_A_OPERADORES:
                    GestorColas.getGestor().mensajeDeAdministradorAOperadores(this);
                    break;
                case ENVIAR_LISTA_ADMINISTRADORES:
                    GestorColas.getGestor().enviarListaAdministradores(
                            ((DatosCliente) handler.getClientData()).cliente, params[0]);
                    break;
                case ENVIO_MENSAJE_PARA_ADMINISTRADORES:
                    GestorColas.getGestor().enviarMensajeAAdministradorPorNombre(params[0],
                            params[1], params[2], params[3]);
                    break;
                case ENVIO_FICHERO_NOTIFICACIONES:
                    GestorColas.getGestor().enviarFicheroNotificaciones(
                            ((DatosCliente) handler.getClientData()).cliente);
                    break;
                case ENVIO_FICHERO_PRESENTES:
                    GestorColas.getGestor().enviarFicheroPresentes(
                            ((DatosCliente) handler.getClientData()).cliente);
                    break;
                case ENVIO_MODI_RANGO:
                    GestorColas.getGestor().enviarModificacionRango(params);
                    break;
                case ENVIO_CERTIFICADO:
                    envioCertificado((Administrador) ((DatosCliente) handler.getClientData()).cliente);
                    break;
                case PEDIR_FICHERO_TICKET:
                    GestorColas.getGestor().enviarFicheroDatosTicket(params[0],
                            params[1],((DatosCliente) handler.getClientData()).cliente);
                    break;
                case MENSAJE_TEXTO_EXTERNO:
                    // Only the first parameter is forwarded; any further fields are ignored here.
                    Global.main.mensajeExterno(params[0]);
                    break;
            }
        } catch (Exception exc) {
            ServidorMain.log.log(java.util.logging.Level.WARNING, "Error procesando mensaje de Administrador", exc);
        }
    }

    /**
     * Only when GestorColas accepts the new Administrador does it get logged, attached to the
     * connection and answered. On refusal the connection keeps no client, so handlers that read
     * DatosCliente.cliente find none.
     */
    void nuevoAdministrador(String nombre) {
        try {
            Administrador ad = new Administrador(this);
            ad.nombreParaMostrar = nombre;
            if (GestorColas.getGestor().nuevoAdministrador(ad)) {
                GestorColas.getGestor().logAdministradorConectado(this);
                DatosCliente dc = (DatosCliente) handler.getClientData();
                // Attaching here is what lets later messages on the same connection reach this
                // Administrador through handler.getClientData().
                dc.cliente = ad;
                // The reply's fields are positional: the assigned number first, then the SQL
                // server, database name and centre code from Configuracion.
                ad.enviaMensaje(CONEXION, String.valueOf(ad.getNumero()),
                        Configuracion.getConfiguracion().servidorSql,
                        Configuracion.getConfiguracion().BaseDatosAte,
                        Configuracion.getConfiguracion().codigoCentro);
                System.out.println("Nuevo Administrador: " + ad);
            } else {
                System.err.println("Se abortó el alta del Administrador en " + handler.getHostAddress());
                System.err.println(" por problemas en la comunicación");
            }
        } catch (Exception exc) {
            ServidorMain.logException("Error en nuevoAdministrador", exc);
        }
    }

    /**
     * The first parameter is read as an integer and handed to the Administrador to start the
     * certificate transfer.
     */
    void envioCertificado(Administrador adm) {
        adm.comienzoEnvioCertificado(getIntParam(0));
    }

    /**
     * Always requests automatic mode with "true"; unlike the Gestor message, no parameter can turn
     * it off.
     */
    void intentarModoAutomatico() {
        GestorColas.getGestor().cambiaModoAutomatico("true");
    }
}
