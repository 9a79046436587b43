package servidor.clientes;

import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.Mensaje;
import servidor.datos.TablaAcciones;
import servidor.datos.base.MemCursor;
import servidor.datos.base.RegistroAcciones;
import servidor.utiles.MensajeException;

/**
 * Representa una conexión cliente del gestor de la aplicación
 */
public class Gestor extends Cliente {

    // Mensajes para enviar
    public static final int CONEXION_ACEPTADA           = 401; // Se envia al conectar
    public static final int MSG_NUMERO_CANDIDATOS       = 402; // Envia número de registros de candidatos pendientes de registrar
    public static final int MSG_REGISTRO_CANDIDATOS     = 403; // Envia candidato o lista de candidatos
    public static final int MSG_REGISTRO_COLAS          = 404; // Envia lista de colas
    public static final int MSG_NUEVO_CANDIDATO         = 405; // Nuevo candidato generado por esta conexion
    public static final int MSG_MODIFICACION_CANDIDATO  = 406; // Envia la modificación de un registro de candidato
    public static final int MSG_CAMBIO_ESTADO_MESA      = 407; // Indica que el estado de una sala ha cambiado
    /**
     * Mesas beyond n switch to minigestor mode on the client.
     */
    public static final int MSG_CAMBIO_NUMERO_MESAS     = 408; // Indica al cliente que el servidor tiene 'n' mesas (el cliente con el puesto >n, se convierte en minigestor)
    public static final int MSG_REGISTRO_HUECOS         = 409; // Envia registro de hueco a cliente
    public static final int MSG_CAMBIO_TURNO            = 410; // Envia el estado de una cola al cliente
    public static final int MSG_MONITOR_DESCONECTADO    = 411; // Desconecta el monitor
    public static final int MSG_FORZAR_MANUAL           = 412; // Notifica al Gestor que tiene que poner el Monitor en manual
    public static final int MSG_MONITORES_CONECTADOS    = 413; // Envia al gestor la cantidad de monitores en uso
    public static final int MSG_ESTIMACION              = 414; // Envia al gestor la lista de registros de huecos
    public static final int MSG_CIERRE_DE_COLA          = 415; // Se esta cerrando una cola
    public static final int MSG_HUECO_OCUPADO           = 416; // La cola está ocupada
    public static final int MSG_OCUPAR_HUECO            = 417; // Comunica al gestor que hay un candidato en el hueco
    public static final int MSG_NUEVO_CANDIDATO_NOPRESENTE = 418; // Comunica al gestor que hay un nuevo candidato no presente. Se generará una estimación

    public static final int MSG_HUECOS_POR_COLA            = 419; // Envia número de huecos por cola

    public static final int MSG_MENSAJE_DEL_ADMINISTRADOR = 420; // Envia un mensaje al gestor enviado por el Administrador
    public static final int MSG_MENSAJE_DE_MESA      = 421; //el operador ha enviado un mensaje al administrador
    public static final int MSG_MENSAJE_RECIBIDO     = 422; // El servidor notifica que se ha recibido el mensaje para ese operador

    public static final int MSG_LISTAR_HUECOS        =  423; // Pide al servidor los huecos del alguna hora para un día concreto
    public static final int MSG_LISTA_SALAS          =  424; // Envia la lista de salas del gestor
    public static final int MSG_LISTA_PUESTOS        =  425; // Envia la lista de todos los puestos del gestor
    public static final int MSG_PEDIR_HORA           =  426; // Sincroniza la hora con el servidor
    public static final int MSG_RANGO_HUECOS         =  427; // Envia el rango de los huecos por cola al gestor
    /**
     * Mesa states are sent as single-digit strings inside MSG_CAMBIO_ESTADO_MESA.
     */
    public static final String MESA_DESCONECTADA     = "0"; // Estado de la mesa
    public static final String MESA_CONECTADA        = "1";    
    public static final String MESA_LIBRE            = "2";
    public static final String MESA_ESPERANDO        = "3";
    public static final String MESA_OCUPADA          = "4";
    public static final String MESA_DESCANSO         = "5";
    public static final String MESA_ERROR_ESTADO     = "6"; // Se ha producido un error en la sala
    
    /**
     * Only TIPO_GESTOR_NORMAL is checked here, by esGestorNormal. The default tipoGestor of 0
     * means normal.
     */
    public static final int TIPO_GESTOR_NORMAL = 0;
    public static final int TIPO_AUTOSERVICIO = 1;
    public static final int TIPO_MINIGESTOR = 2;    
    
   
    int numero;                             // Numero del cliente para identificarlo
    String codigo;                          // Es el identificador del operador
    private int tipoGestor;                 // Tipo de gestor (normal, autoservicio o minigestor)
   
   /**
    * Establece el cliente gestor
    * @param msj 
    */
    public Gestor(Mensaje msj) throws MensajeException{
        super(msj.getHandler());
        this.tipo = "gestor";
    }

    public void setNumero(int n) { numero = n; }
    public int getNumero()       { return numero;}
    public String getCodigo()    { return codigo;}
    public void setCodigo(String v){ codigo = v; }
    public void setTipo(int tipo){
        this.tipoGestor = tipo;
    }
    public int getTipo(){
        return this.tipoGestor;
    }
    public boolean esGestorNormal(){
        return this.tipoGestor == TIPO_GESTOR_NORMAL;
    }    
    
    /**
     * Cierra la conexión con el Gestor
     */
    @Override
    public void cerrarConexion() {
        try {
            // Removes this connection through the shared queue manager. Errors are logged, so
            // closing never throws.
            gestor.desconectarGestor(this);
        } catch (Exception exc) {
            ServidorMain.log.log(Level.WARNING, "Error al desconectar Gestor \n{0}", exc.getMessage() );
        }
    }

    @Override
    public String toString() {
        return "IP: " + ipAdd + "; Número: " + numero;
    }
    
    /**
     * Envia el dato de cuando se ha sentado un operador a una mesa
     */
    public void enviarAltaOperador(String mesa, String nombre){
        // Fields are sent as mesa|state|name. enviarCambioEstadoMesa sends only two fields.
        enviaMensaje(MSG_CAMBIO_ESTADO_MESA, mesa, MESA_CONECTADA, nombre);   // Avisa a los Gestores
    }

    /**
     * Envia el cambio de estado de una mesa
     */
    public void enviarCambioEstadoMesa(String mesa, String estado){
        enviaMensaje(MSG_CAMBIO_ESTADO_MESA, mesa, estado);
    }
    
    /**
     * Envia el resgitro de un candidato tras un cambio de estado
     * @param reg 
     */
    public void enviarCambioEstadoCandidato(String reg){
        enviaMensaje(MSG_MODIFICACION_CANDIDATO, reg);
    }
    
    /**
     * Envia el resgitro de varios candidatos tras un cambio de estado (hay un borrado de registros)
     * @param regs
     */
    public void enviarCambioEstadoVariosCandidato(String regs){
        enviaMensaje(MSG_ESTIMACION, regs);
    }
        
    /**
     * Envia a la mesa el nombre del presente al operador
     * @param puesto
     * @param nombrePresente 
     */
    public void enviarPresenteAMesa(String puesto, String nombrePresente){
        enviaMensaje(MSG_CAMBIO_ESTADO_MESA, puesto, MESA_ESPERANDO, nombrePresente);
    }
    
    /**
     * Envía el estado de las mesas tras una reconexión del Gestor
     */
    public void enviarEstadoMesas(){
        GestorColas gc = GestorColas.getGestor();
        TablaAcciones acciones = gc.tablaAcciones;
        MemCursor cur = acciones.getCursor();
        while (cur.haySiguiente()) {
            RegistroAcciones accion = (RegistroAcciones) cur.siguiente();
            // Actions in state "0" (MESA_DESCONECTADA) are skipped, so after a reconnect the
            // gestor only sees tables that have an operator.
            if (accion.getEstado().equals("0")) continue; // No mando a los gestores operadores que no están
            String nombreOperador = gc.tablaOperadores.buscarNombrePorCodigo(accion.getCodigo());
            enviaMensaje(MSG_CAMBIO_ESTADO_MESA, accion.getPuesto(), accion.getEstado(), nombreOperador);
        }
    }
    /**
     * Envia lista de salas al gestor -> "Sala 1|Sala 2|...."
     */
    public void enviarSalas(String listaSalas) {
        enviaMensaje(MSG_LISTA_SALAS, listaSalas);
    }
    
    /**
     * Envia lista de puestos al gestor -> "Mesa 1|Mesa 2|...."
     * @param listaPuestos 
     */
    public void enviarPuestos(String listaPuestos){
        enviaMensaje(MSG_LISTA_PUESTOS, listaPuestos);
    }
    
    public void enviarRangoHuecos(String listaRangoHuecos){
        enviaMensaje(Gestor.MSG_RANGO_HUECOS, listaRangoHuecos);
    }
    
    /**
     * Envia las tablas al gestor
     */
    public void enviarTablas(){
        // Only the queue table is sent here. The candidate mark is left for a separate transfer to
        // set.
        borrarMarcasEnvios();
        GestorColas gc = GestorColas.getGestor();
        // Envía registro de colas
        enviaMensaje(Administrador.MSG_COMIENZO_ENVIO_COLAS, ""); // Aviso de que se va a empezar a enviar colas
        gc.enviosMasivos.enviarTablaColas(this);
    }

    /**
    * Envía aviso de cambio de estado de una cola
    *
    * @param cola :    codigo de cola
    * @param cerrada : 1 cerrada; 0: abierta
    * @param texto
    */
    public void enviarCambioEstadoCola(String cola, String cerrada, String texto) {
        enviaMensaje(Gestor.MSG_CIERRE_DE_COLA, cola, cerrada, texto);
    }

    @Override
    public void aviso(int codigo, String txt) {
        if (txt.equals("Transferencia terminada"))
            transferenciaTerminada(codigo); // Se ha realizado el envio de algo
    }
    
    /**
     * Set by end-of-transfer notices through aviso. The terminado* methods read them without a
     * lock.
     */
    boolean[] marcas = new boolean[2]; // [0]: estado actual de la transferencia candidatos
                                       // [1]: estado actual de la transferencia colas
    
    public void borrarMarcasEnvios() {
        marcas[0] = marcas[1] = false; // Pone a false la marca
    }
        
    /**
     * Avisa cuando se ha terminado una transferencia de datos
     */
    synchronized void transferenciaTerminada(int codigo) {
        // Unlike Administrador, no message is sent when both marks are set, and the marks stay set
        // until borrarMarcasEnvios clears them.
        if (codigo == Gestor.MSG_REGISTRO_CANDIDATOS)
            marcas[0] = true;
        if (codigo == Gestor.MSG_REGISTRO_COLAS)
            marcas[1] = true;        
    }
    
    public boolean terminadoEnvioCandidatos(){return marcas[0];}
    public boolean terminadoEnvioColas(){return marcas[1];}    
            
}
