package servidor.clientes;

import java.net.SocketException;

import org.quickserver.net.server.ClientHandler;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.comunicaciones.GestorColas;
import servidor.utiles.Global;

/**
 * Representa una conexion TCP/IP a la aplicación
 * Con un ClientHandler se pueden recibir y enviar mensajes
 */
public class Cliente {

    /**
     * Shared by every connection. It must be set before any cerrarConexion override runs.
     */
    public static GestorColas gestor; // Referencia al gestor

    ClientHandler handler;  // Manejador de la conexion con el cliente
    
    public String ipAdd;    // Dirección IP del cliente
    public int port;        // Puerto del cliente
    public boolean muerto = false; // Cliente que debe desconectarse
    public boolean desconectado = false;  // Cliente que se ha desconectado
    
    public String tipo = "cliente";    // Es el tipo de cliente

    /**
     * Inicializa el cliente
     * @param handler 
     */
    public Cliente(ClientHandler handler) {
        this.handler = handler;        
        // substring(1) removes the leading '/' that InetAddress.toString prints when there is no
        // host name.
        ipAdd = handler.getSocket().getInetAddress().toString().substring(1);
        port = handler.getSocket().getPort();
    }

    public String getIp()        { return ipAdd + ":" + port; }
    public ClientHandler getHandler()     { return handler; }


    /**
     * Cierra la conexión cliente
     */
    public void cerrarConexion(){ System.out.println("Cerrada conexion cliente: " + this.handler); }

    //--------------------------------------------------------------------------
    //               Gestion de envio de mensajes al cliente
    //--------------------------------------------------------------------------
    /**
     * Envia un mensaje con codigo al cliente
     *
     * @param codigo : Codigo del mensaje
     * @param texto : Mensaje a enviar
     */
    public boolean enviaMensaje(int codigo, String texto) {
        // Once the socket is known to be closed, sends are skipped and report false without
        // touching the handler.
        if (desconectado)
            return false;
        try {
            envia(Global.formateaCodigo(codigo) + texto);
            return true;
        } catch (Exception exc) {
            // Logs at most the first 80 characters of the message.
            String txt = texto.substring(0, (texto.length()>=80) ? 80 : texto.length() );
            System.out.println("No se entrego el mensaje al cliente " + this.getIp() +
                "\nMensaje: " + codigo + "-" + txt);
            return false;
        }
    }

    /**
     * Envia un bufer (podría ser tamaño grande) al cliente
     */
    public boolean enviaBuffer(String bufer) {
        if (desconectado)
            return false;
        try {
            envia(bufer);
            return true;
        } catch (Exception exc) {
            String txt = bufer.substring(0, (bufer.length()>=20) ? 20 : bufer.length() );
            System.out.println("No se entrego el bufer al cliente " + this.getIp() +
                "\nCominezo: " + txt);
            return false;
        }
    }    
    
    /**
     * Synchronized so that concurrent threads do not interleave messages on the same connection.
     */
    private synchronized void envia(String texto) throws Exception{
        try {
        long tAntes = System.currentTimeMillis();
        handler.sendClientMsg(texto);
        long tDespues = System.currentTimeMillis();
        long transcurrido = tDespues - tAntes;
        // Sends slower than 10 s are logged, but only in debug mode.
        if (transcurrido > 10000 && Configuracion.getConfiguracion().modoDepuracion){
            String msj = String.format("El envio del mensaje\n%1$s -> %2$s\nnecesitó %3$d mseg.",texto,
                    handler.getSocket().getInetAddress().toString(),transcurrido);
            ServidorMain.log.warning(msj);
        }
        }
        catch(SocketException exc){
            // Only the "Connection is no more open" socket error marks the client as disconnected.
            // Every SocketException propagates to the caller, so the send is not reported as done.
            if (exc.getMessage().startsWith("Connection is no more open"))
                desconectado = true;
            throw exc;
        }
        catch(IllegalStateException exc){
            throw exc;
        }   
        
    }

    
    /**
     * Envia un mensaje urgente
     * @param codigo
     * @param texto 
     */
    public boolean enviaMensajeUrgente(int codigo, String texto){
        try {
            // Bypasses the disconnected check and the lock in envia, so it can interleave with a
            // normal send.
            handler.sendClientMsg(Global.formateaCodigo(codigo) + texto);
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Transferencia de datos binarios (lo sobreescriben los hijos)
     */
    public void datosBinarios(byte[] data){}

    /**
     * Envia un mensaje separando las variables introducidas con "|"
     * @param codigo
     * @param vars 
     */
    public void enviaMensaje(int codigo, Object... vars) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< vars.length; i++){
            // Calls toString on each argument, so a null argument throws NullPointerException
            // before anything is sent.
            sb.append(vars[i].toString());
            if (i+1 < vars.length)
                sb.append('|');
        }
        
        enviaMensaje(codigo,sb.toString());
    }

    /**
     * Recibe un aviso (sobreescrito por aquellos clientes que necesitan recibir esta notificación)
     * @param codigo
     * @param txt 
     */
    public void aviso(int codigo, String txt){
        
    }
}
