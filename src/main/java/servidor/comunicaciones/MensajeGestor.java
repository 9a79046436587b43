/*
 * Handles messages from a Gestor client by dispatching on the numeric code to the GestorColas
 * singleton. Several handlers receive the whole message and read its positional fields through the
 * accessors here. For the codes that change queue or candidate state, procesar sets a flag and
 * then records the message in tablaMsjGestores once the handler has returned. CONEXION registers
 * the Gestor on the connection and replies with its number, the session settings and the server
 * clock.
 */
package servidor.comunicaciones;

import java.sql.Timestamp;
import java.util.logging.Level;

import org.quickserver.net.server.ClientHandler;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.clientes.Gestor;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

public class MensajeGestor extends Mensaje {

    /**
     * Request codes 401 to 426; CONEXION is also the code of the reply built in nuevoGestor.
     */
    public static final int CONEXION = 401;                // Enviado al conectarse por primera vez
    public static final int SOLICITO_CAMBIO_AUTOMATICO = 402; // Para indicar que se pasa a automatico (solicitud)
    public static final int ENVIO_MANUAL_SIGUIENTE = 403;
    public static final int ENVIO_MANUAL_A_MESA = 404;
    public static final int SOLICITO_MONITORES = 406;
    public static final int ENVIAR_TABLA_CANDIDATOS = 411;
    public static final int ENVIO_NUEVO_CANDIDATO = 412;
    public static final int ENVIO_MODIFICACION_CANDIDATO = 413;
    public static final int ENVIO_CAMBIO_COLA_O_MESA = 414;
    public static final int SOLICITO_DATOS_TICKET = 415;
    public static final int ENVIO_NUEVO_CANDIDATO_NOPRESENTE = 416;
    public static final int ENVIAR_TABLA_PUESTOS = 417;

    public static final int MENSAJE_A_ADMINISTRADOR = 420;   // Envio de mensaje de texto
    public static final int MENSAJE_A_MESA = 421;            // Envio de mensaje de texto
    public static final int MENSAJE_RECIBIDO = 422;          // Usuario destino confirma recepción
    public static final int MENSAJE_A_OPERADORES = 423;      // Mensaje para operadores (a través del Gestor)
    public static final int MENSAJE_HORA_GESTOR = 426;

    public MensajeGestor(String cadena, ClientHandler handler) {
        super(cadena, handler);
    }

    /**
     * Accessors are positional: 0 number, 1 NIF, 2 name, 3 time, 4 queue; a missing field throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getNumeroGestor() {
        return params[0];
    }

    public String getNif() {
        return params[1];
    }

    public String getNombre() {
        return params[2];
    }

    /**
     * Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f] form and throws
     * IllegalArgumentException otherwise.
     */
    public Timestamp getHora() {
        return Timestamp.valueOf(params[3]);
    }

    /**
     * Unlike getHora this never throws: the Fecha.horaNula value or any unparsable text gives the
     * current time.
     */
    public Timestamp getHoraHHMM() {
        try {
            if (params[3].equals(Fecha.horaNula))
                return Fecha.ahora();
            else
                return Timestamp.valueOf(params[3]);
        } catch (Exception exc) {
            // an hour that is not a full date and time counts as none
            return Fecha.ahora();
        }
    }

    public String getCola() {
        return params[4];
    }

    /**
     * Flags are markers looked up in argumentos, not positional parameters.
     */
    public boolean ignorarHuecos() {
        return argumentos.contains("_ignorarHuecos");
    }

    public boolean usoDNIe() {
        return argumentos.contains("_usoDNIe");
    }

    public void procesar() {
        try {
            GestorColas gestorColas = GestorColas.getGestor();
            DatosCliente dc = (DatosCliente) handler.getClientData();
            // Set only by the cases that change state, which are the ones kept in the message
            // table.
            boolean log = false;
            switch (codigo) {
                case CONEXION:
                    nuevoGestor();
                    break;
                case SOLICITO_CAMBIO_AUTOMATICO:
                    log = true;
                    // The requested mode comes from params[1], so a Gestor can switch automatic
                    // mode either way.
                    gestorColas.cambiaModoAutomatico(params[1]);
                    break;
                case ENVIO_MANUAL_SIGUIENTE:
                    log = true;
                    gestorColas.compruebaColaPresentes();
                    break;
                case ENVIO_MANUAL_A_MESA:
                    log = true;
                    // The first parameter is read as an integer and passed with the second; the
                    // final false is fixed for this manual path.
                    gestorColas.enviaPresenteAMesaManual(getIntParam(0), params[1], false);
                    break;
                case SOLICITO_MONITORES:
                    gestorColas.enviarMonitores((Gestor) dc.getCliente());
                    break;
                case ENVIAR_TABLA_CANDIDATOS:
                    gestorColas.enviarTablaCandidatos(dc.cliente);
                    break;
                case ENVIAR_TABLA_PUESTOS:
                    gestorColas.enviarPuestos((Gestor) dc.getCliente());
                    break;
                case ENVIO_NUEVO_CANDIDATO:
                    log = true;
                    gestorColas.grabarNuevoCandidato(this);
                    break;
                case ENVIO_NUEVO_CANDIDATO_NOPRESENTE:
                    log = true;
                    gestorColas.grabarNuevoCandidatoNoPresente(this);
                    break;
                case ENVIO_MODIFICACION_CANDIDATO:
                    log = true;
                    gestorColas.modificarEstadoCandidato(this);
                    break;
                case ENVIO_CAMBIO_COLA_O_MESA:
                    log = true;
                    gestorColas.modificaColaMesaCandidato(this);
                    break;
                case MENSAJE_A_ADMINISTRADOR:
                    gestorColas.mensajeDeGestorAAdministrador(this);
                    break;
                case MENSAJE_A_MESA:
                    gestorColas.mensajeDeGestorAOperador(this);
                    break;
                case MENSAJE_RECIBIDO:
                    gestorColas.mensajeRecibido(params[0]);
                    break;
                case MENSAJE_A_OPERADORES:
                    gestorColas.mensajeDeGestorAOperadores(this);
                    break;
                case MENSAJE_HORA_GESTOR:
                    log = true;
                    gestorColas.horarecibidaGestor(this);
                    break;
                case SOLICITO_DATOS_TICKET:
                    gestorColas.enviarDatosHistoricosTicket(params[0],
                            ((DatosCliente) handler.getClientData()).cliente);
                    break;
            }
            // Reached only if the handler returned normally; a handler that throws skips the
            // record.
            if (log)
                gestorColas.tablaMsjGestores.insertar(this);
        } catch (Exception exc) {
            // Only the raw message text is logged, without the exception or its stack trace.
            String txt = "Error procesando mensaje de Gestor\n   [" + textoMensaje + "]";
            ServidorMain.log.warning(txt);
        }
    }

    /**
     * The new Gestor is attached to the connection once GestorColas.nuevoGestor returns without
     * throwing. The reply then sends nine positional fields: number, table count, margin, penalty,
     * shift, gap management flag, time, short date and the 1/0 flag for permitirNoIden.
     */
    void nuevoGestor() {
        try {
            Gestor ge = new Gestor(this);
            GestorColas.getGestor().nuevoGestor(ge, params[0], params[1]);
            DatosCliente dc = (DatosCliente) handler.getClientData();
            dc.cliente = ge;
            System.out.println("Nuevo Gestor: " + ge);
            String numero = String.valueOf(ge.getNumero());
            Configuracion conf = Configuracion.getConfiguracion();
            // Always sent as "0"; this reply does not report a real table count.
            String numMesas = "0";
            String margen = String.valueOf(conf.margenRetraso);
            String penalizacion = String.valueOf(conf.tiempoPenalizacion);
            String gestionHuecos = Global.btos(conf.gestionHuecosActivada);
            Timestamp horaActual = Fecha.ahora();
            ge.enviaMensaje(CONEXION, numero, numMesas, margen, penalizacion,
                    Global.main.getTurno(), gestionHuecos, Fecha.formatoHoraHMS(horaActual), Fecha.formatoFechaCorta(horaActual),
                    conf.permitirNoIden?"1":"0");
        } catch (Exception exc) {
            // A failure anywhere in the registration or reply is only logged with the message text
            // and the exception's message.
            ServidorMain.log.log(Level.WARNING, "ERROR al crear nuevo Gestor:\n{0}\n{1}", new Object[]{toString(), exc.getMessage()});
        }
    }
}
