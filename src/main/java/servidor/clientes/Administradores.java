package servidor.clientes;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Lista de administradores de la aplicación
 */
public class Administradores implements java.lang.Iterable<Administrador>{
    
    private final List<Administrador> lista;
    
    int numero;                 // Genera un número distinto para cada conexion

    public Administradores() {
        numero = 0;
        lista = new LinkedList<Administrador>();
    }

    /**
     * Añade una conexión administrador
     * @param adm : Conexión a añadir
     */
    public void add(Administrador adm){
        // Incremented before assignment, so the first administrator gets 1 and 0 never identifies
        // anyone.
        numero++;
        adm.setNumero(numero);
        lista.add(adm);
    }

    /**
     * Elimina una conexión administrador
     * @param adm : Conexión a eliminar
     */
    public void remove(Administrador adm){
        lista.remove(adm);
    }

    /**
     * Muestra la lista de administradores
     */
    public void listar(){
        if (lista.isEmpty()){
            System.out.println(" ** No hay Administradores conectados");
            return;
        }
        
        System.out.println(" ** Administradores conectados : ");
        for (Administrador adm : lista) {                         
            System.out.println(adm.toString());                         
        }
            
    }       // listar Administradores

    /**
     * Busca un administrador por su número
     * @param numAdministrador
     * @return : La conexión Administrador
     */
    public Administrador buscarAdministrador(int numAdministrador){
        for (Administrador adm : lista) {
            if (adm.getNumero() == numAdministrador)
                return adm;
        }
        // Returns null when no connection has that number, for example after it has disconnected.
        return null;
    }
    
    /**
     * Envía un mensaje a los administradores con el nombre indicado
     * @param nombreAdministrador
     * @param origen
     * @param mensaje
     * @param original
     */
    public void mensajeParaAdministrador(String nombreAdministrador, String origen, String mensaje, String original){
        try{
            // The sender's identifier is prefixed so the recipient can tell it came from another
            // administrator. Errors are swallowed, so a failed send to one recipient stops the
            // loop silently.
            origen = "administrador" + origen;
            for (Administrador adm : lista) {                
                // The name match ignores case. Every administrator with that name receives the
                // message, not just the first.
                if (adm.nombreParaMostrar.equalsIgnoreCase(nombreAdministrador))
                    adm.enviaMensaje(Administrador.MSG_MENSAJE_DE_MESA, origen, original, mensaje);                
            }        
        }
        catch(Exception e){
            
        }
    }
    
    public void mensajeDeMesa(String mesa, String nombreOperador, String texto){
        if (lista.isEmpty()) return;
        for (Administrador adm : lista) {
            adm.mensajeDeMesa(mesa, nombreOperador, texto);
        }
    }
    
    /**
     * Envia tablas y demás informacion importante a los administradores conectados
     */
    public void enviarTablas() {
        for (Administrador adm : lista) {
            adm.enviarTablas();
        }
    }

    /**
     * Avisa a los administradores conectados de la modificación de una accion
     * @param registro : Modificación realizada
     */
    public void comunicarCambioEnAcciones(String registro){
        enviarMensaje(Administrador.MSG_ENVIO_ACCIONES, registro);
    }


    /**
     * Envia los huecos por cola a los administradores
     * @param cola   : Número de la cola
     * @param turno
     * @param huecos : Número de huecos
     */
    public void enviarHuecos(String cola, String turno, String huecos) {
        enviarMensaje(Administrador.MSG_HUECOS_POR_COLA, cola , turno, huecos);
    }

    public void enviarRangoHuecos(String listaRangohuecos){
        enviarMensaje(Administrador.MSG_ENVIO_RANGO_HUECOS,listaRangohuecos);
    }
    
    /**
     * Envia mensaje de dos campos
     * @param codigo
     * @param txt1
     * @param txt2 
     */
    public void enviarMensaje(int codigo, String txt1, String txt2){
        // Fields are joined with '|', so a field that itself contains '|' shifts the fields on the
        // receiving side.
        enviarMensaje(codigo, txt1 + "|" + txt2);
    }    
    
    public void enviarMensaje(int codigo, String txt1, String txt2, String txt3){
        enviarMensaje(codigo, txt1 + "|" + txt2 + "|" + txt3);
    }
    /**
     * Envia mensaje a todos los administradores
     * @param codigo
     * @param texto 
     */
    public void enviarMensaje(int codigo, String texto){
        for (Administrador adm : lista) {                
            adm.enviaMensaje(codigo,texto);
        }
    }
    
    /**
     * Desconecta un administrador
     */
    public void apagarAdministrador(String numero){
        // Throws NumberFormatException for non-numeric text. An unknown number does nothing.
        int numAdministrador = Integer.parseInt(numero);
        Administrador paraMatar = null;
        
        for (Administrador adm : lista) {                
            if (adm.getNumero() == numAdministrador) {
                paraMatar = adm;
                break;
            }
        }
        if (paraMatar != null){
            paraMatar.handler.closeConnection();
            // Removed explicitly after closing, rather than waiting for cerrarConexion.
            lista.remove(paraMatar);
        }
    }
    
    /**
     * Envía el aviso de apagado a todos los administradores
     * @param msg : Mensaje de desconexion
     */
    public void apagarAdministradores(String msg){
        // The list is copied first so that sends which lead to disconnection and removal do not
        // break iteration. Code 80 is sent as the shutdown message.
        Administrador[] cli = new Administrador[lista.size()];
        int i = 0;
        for (Administrador adm : lista) {
            cli[i++] = adm;
        }
        for ( i=0; i<cli.length; i++){
            cli[i].enviaMensaje(80, msg);
        }
    }
    
    /**
     * Envia el resumen de retrasos a los Administradores
     * @param mensaje 
     */
    public void refrescar(String mensaje) {
        if (lista.size() > 0) {
            enviarMensaje(Administrador.MSG_ENVIO_RESUMEN_RETRASOS, mensaje);
        }
    }

    /**
     * Interfaz pública para "recorrer" con el foreach elementos de la lista de
     * administradores
     */
    @Override
    public Iterator<Administrador> iterator() { return lista.iterator(); }


    /**
     * Devuelve los nombres de los administradores conectados, salvo el del número indicado
     * @param numeroAdministrador
     * @return : Nombres separados por '·', o cadena vacía si no hay ninguno
     */
    public String listaNombres(String numeroAdministrador){
        // Excludes the asking administrator and any without a display name. For example, names
        // "Ana" and "Luis" give "Ana·Luis".
        int numAdm = Integer.parseInt(numeroAdministrador);
        StringBuilder sb = new StringBuilder();
        for (Administrador adm : lista) {
            if (adm.nombreParaMostrar.equals("")) // Saltamos si está vacío
                continue;
            if (adm.numero == numAdm)
                continue;
            sb.append(adm.nombreParaMostrar);
            sb.append('·');
        }
        
        if (sb.length() < 1) return "";            
        // Removes the trailing '·' added after the last name.
        sb.setLength(sb.length()-1);
        return sb.toString();        
    }
    
}
