package servidor.clientes;

import java.io.FileOutputStream;
import java.util.logging.Level;

import org.quickserver.net.server.DataMode;
import org.quickserver.net.server.DataType;

import servidor.ServidorMain;
import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeAdministrador;
import servidor.datos.TablaAcciones;
import servidor.datos.base.MemCursor;
import servidor.datos.base.RegistroAcciones;
import servidor.utiles.Global;

/**
 * Representa una conexión cliente del administrador de la aplicación
 */
public class Administrador extends Cliente {

    // Mensajes para enviar
    public static final int CONEXION_ACEPTADA       = 101; // Se envia al conectar
    public static final int MSG_ENVIO_ACCIONES      = 102; // Envia acciones
    public static final int MSG_ENVIO_RESUMEN_RETRASOS = 103; // Envia tiempos espera
    public static final int MSG_ENVIO_REGISTRO_OPERADORES = 105; // Envia lista operadores
    public static final int MSG_ENVIO_REGISTRO_COLAS = 106; // Envia lista colas
    public static final int MSG_COMENZAR_OPERACION  = 107; // Autoriza inicio
    public static final int MSG_CAMBIO_CAPACIDAD    = 108; // Envia cambio capacidad de las colas
    public static final int MSG_CAMBIO_NAVEGACION   = 109; // Envia forzar navegación del monitor
    public static final int MSG_CAMBIO_AUTOMATICO   = 110; // Envia cambio automatico para el Monitor
    public static final int MSG_DATOS_TICKET        = 111; // Envia lista de accciones asociadas a un operador. Para poder editarlas.
    public static final int MSG_DATOS_HISTORICO_TICKET   = 112;  // Envia lista de accciones asociadas a un operador historicas del dia anterior que no se habían hecho.
    public static final int MSG_HUECOS_POR_COLA   = 113; // Envia número de huecos por cola
    public static final int MSG_COMIENZO_ENVIO_COLAS = 114; // Notificación de lista de colas
    public static final int MSG_MENSAJE_DE_MESA = 120; // El operador ha enviado un mensaje al administrador (indicándole el puesto)
    public static final int MSG_MENSAJE_DEL_SERVIDOR = 121; // El servidor envia un mensaje de administración al administrador
    public static final int MSG_MENSAJE_RECIBIDO = 122; // El servidor notifica que se ha recibido el mensaje para ese operador
    public static final int MSG_ENVIO_LISTA_ADMINISTRADORES = 123; // Se envia quien hay conectado
    public static final int MSG_ENVIO_FICHERO_NOTIFICACIONES = 124; // Se envia al operador el fichero de configuración de notificaciones de coches llegando
    public static final int MSG_ENVIO_FICHERO_PRESENTES = 125; // Se envia al operador el fichero de configuración de presentes
    public static final int MSG_ENVIO_RANGO_HUECOS = 126; // Se envia el rango de los huecos por cola
    public static final int MSG_DATOS_FICHERO_TICKET = 127; // Envia acciones e incidencias preparadas para ticket.
    public static final int MSG_COMENZAR_ENVIO_CERTIFICADO = 130; // Envio del certificado

    /**
     * Assigned by Administradores.add from a counter that only increases, so numbers are not
     * reused while the process runs.
     */
    int numero;                             // Numero del cliente para identificarlo

    /**
     * Open only between comienzoEnvioCertificado and terminarEnvioCertificado. It stays null if
     * opening the file failed.
     */
    FileOutputStream fichBinario = null;    // Para almacenar fichero binario recibido
    int bytesEsperados;                     //    (Actualmente se envia el certificado del administrador)
    int bytesRecibidos;

    public String nombreParaMostrar = ""; // Mensajería entre administradores
    
    /**
     * Inicializa el cliente
     *
     * @param msj
     */
    public Administrador(MensajeAdministrador msj) {
        super(msj.getHandler());
        this.tipo = "administrador";
    }

    //--------------------------------------------------------------------------
    // Propiedad numero
    public void setNumero(int n) { numero = n; }
    public int getNumero()       { return numero;}
    public String getNombreparaMostrar(){return nombreParaMostrar;}
    //--------------------------------------------------------------------------    
    
    @Override
    public String toString() {
        return "IP: " + ipAdd + "; Número: " + numero + "\n   Nombre:" + nombreParaMostrar;
    }

    @Override
    public void cerrarConexion() {
        try {
            // The queue manager removes this connection. A failure here is only logged, so closing
            // never throws.
            gestor.desconectarAdministrador(this);
        } catch (Exception exc) {
            ServidorMain.log.log(Level.WARNING, "Error al desconectar Administrador\n{0}", exc.getMessage());
        }
    }

    public void mensajeDeMesa(String mesa, String operador, String texto){
        enviaMensaje(MSG_MENSAJE_DE_MESA, mesa, operador, texto);
    }
    
    /**
     * Envía todas las acciones registradas hoy
     */
    public void enviarAccionesHoy() {
        TablaAcciones acciones = GestorColas.getGestor().tablaAcciones;
        MemCursor cur = acciones.getCursor();
        while (cur.haySiguiente()) {
            RegistroAcciones rAcc = (RegistroAcciones) cur.siguiente();
            enviaMensaje(MSG_ENVIO_ACCIONES, rAcc.registro());
        }
        // Marks the end of the action stream. It also goes through aviso, which sets marcas[0], so
        // the final operation-start message can fire.
        aviso(MSG_ENVIO_ACCIONES,"Transferencia terminada"); // Marca el fin del envío de acciones
    }

    @Override
    public void aviso(int codigo, String txt) {
        // Only this exact text counts as an end-of-transfer notice. Other notices are ignored.
        if (txt.equals("Transferencia terminada"))
            transferenciaTerminada(codigo); // Se ha realizado el envio de algo
    }
    
     /* 
    * Envia los operadores, las colas y las acciones
    */
    public boolean enviarTablas() {
        // Clears any marks left over from a previous transfer, so the waits below cannot pass
        // early.
        borrarMarcasEnvios();
        GestorColas gc = GestorColas.getGestor();

        // Envía registro de operadores
        gc.enviosMasivos.enviarTablaOperadores(this);

        // Espera a que se termine de hacer el envio
        int maxTime = 60000; // 1 minuto
        int tiempoAcumulado = 0;
        // Polls every 20 ms, giving at most about 3000 checks (60000 / 20) before giving up. A
        // false result leaves the remaining transfers unsent.
        while (!terminadoEnvioOperadores()) {
            Global.sleep(20);
            tiempoAcumulado += 20;
            if (tiempoAcumulado > maxTime) // Se ha excedido del tiempo de espera
               return false;
        }

        // Envía registro de colas
        enviaMensaje(MSG_COMIENZO_ENVIO_COLAS, ""); // Aviso de que se va a empezar a enviar colas
        gc.enviosMasivos.enviarTablaColas(this);

        // Envía capacidades de los operadores
        gc.operadores.enviarCapacidades(this);
        gc.operadoresDesconectados.enviarCapacidades(this);

        // Espera a que se termine de hacer el envio
        tiempoAcumulado = 0;
        // The queue mark is set by a notice with Gestor.MSG_REGISTRO_COLAS, not
        // MSG_ENVIO_REGISTRO_COLAS.
        while (!terminadoEnvioColas()) {
            Global.sleep(20);
            tiempoAcumulado += 20;
            if (tiempoAcumulado > maxTime) // Se ha excedido del tiempo de espera
               return false;
        }
        
        // Envía todas las acciones de hoy
        enviarAccionesHoy();
        return true;
    }

    /**
     * Written, read and cleared under the same lock, so the polling loops in enviarTablas see
     * the marks that transferenciaTerminada sets.
     */
    boolean[] marcas = new boolean[3];  // [0]:true, cuando se han enviado acciones
                                        // [1]:true, cuando se han enviado colas
                                        // [2]:true, cuando se han enviado operadores
    public synchronized void borrarMarcasEnvios() {
        marcas[0] = marcas[1] = marcas[2] = false; // Pone a false las marcas
    }
    /**
     * Can be called in any order. MSG_COMENZAR_OPERACION is sent only once all three marks are
     * set, and the marks are then cleared for the next round.
     */
    synchronized void transferenciaTerminada(int codigo) {
        if (codigo == MSG_ENVIO_ACCIONES)
            marcas[0] = true;
        if (codigo == Gestor.MSG_REGISTRO_COLAS)
            marcas[1] = true;
        if (codigo == Administrador.MSG_ENVIO_REGISTRO_OPERADORES)
            marcas[2] = true;

        if (marcas[0] && marcas[1] && marcas[2]) {
            enviaMensaje(MSG_COMENZAR_OPERACION, ""); // Aviso de que ya se pueden hacer operaciones
            borrarMarcasEnvios();
        }
    }
    public synchronized boolean terminadoEnvioOperadores(){return marcas[2];}
    public synchronized boolean terminadoEnvioColas(){return marcas[1];}
    
   /**
    * Se ha iniciado una transferencia de certificado
    * @param numBytes : Numero de bytes esperados
    */
    public void comienzoEnvioCertificado(int numBytes){
        // Called with the expected size before any bytes arrive. The handler switches to binary
        // input, and then the client is told to send.
        try {
            bytesEsperados = numBytes;
            bytesRecibidos = 0;
            // Each transfer overwrites the same file in the working directory.
            fichBinario = new FileOutputStream("ultimoCertificado.pfx");
            handler.setDataMode(DataMode.BINARY, DataType.IN);
            enviaMensaje(Administrador.MSG_COMENZAR_ENVIO_CERTIFICADO, ""); // Indicamos al cliente que puede empezar a enviar el certificado
        }
        catch (Exception exc) {
            // If the client was already told to send, a failure after this point leaves
            // fichBinario null. Later writes then throw inside datosBinarios, and the exception is
            // swallowed.
            fichBinario = null;
        }
    }
    void terminarEnvioCertificado(){
        try {
            if (fichBinario != null) {
                fichBinario.flush();
                fichBinario.close();
                System.out.println("Se ha recibido un CERTIFICADO DE USUARIO");
            }
            // Returns the connection to text mode even if no file was open, so ordinary messages
            // are read again.
            handler.setDataMode(DataMode.STRING,DataType.IN);
        } catch (Exception e){}
    }
    @Override
    public void datosBinarios(byte[] data) {
        try {
            fichBinario.write(data);            
            bytesRecibidos += data.length;
            // Uses >= so that a final chunk that overshoots the expected size still closes the
            // file. For example, with 1000 bytes expected, chunks of 600 and 600 end the transfer
            // at 1200.
            if (bytesRecibidos >= bytesEsperados)
                terminarEnvioCertificado();
        } catch (Exception e){}
    }
    
}
