package servidor.clientes;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeOperador;
import servidor.datos.base.RegistroCandidatos;
import servidor.datos.base.RegistroOperadores;
import servidor.utiles.Global;
import servidor.utiles.MensajeException;

/**
 * Representa una conexión cliente de un operador sentado en una mesa (puesto)
 */
public class Operador extends Cliente {

    // Mensajes para enviar
    public static final int CONEXION_ACEPTADA          = 1;  // Se envia al conectar
    public static final int MSG_MESA_RECHAZADA         = 10; // Mesa no válida u ocupada
    public static final int MSG_OPERADOR_RECHAZADO     = 11; // Código de operador no válido o ya conectado
    public static final int MSG_EJECUTAR               = 90; // Ejecutar una orden en el puesto
    public static final int MSG_REINICIAR              = 91; // Reiniciar el programa del puesto

    /**
     * Una capacidad (cola) del operador. Actual indica si está activa en la mesa donde se ha sentado.
     */
    public static class DatosCapacidad {
        public String nombre;
        public boolean Actual;
        boolean favorita;
        /** Los cuatro indicadores con los que la envía el administrador */
        String tipo;
        /** Añadida por la mesa, no por el operador */
        boolean deMesa;

        DatosCapacidad(String nombre, String tipo) {
            this.nombre = nombre;
            this.tipo = tipo;
            // The tipo must have at least four characters: the first one sets Actual and the
            // fourth sets favorita. For example, "1001" gives an active favourite, while "0000"
            // gives an inactive queue that is not a favourite.
            Actual = tipo.charAt(0) == '1';
            favorita = tipo.charAt(3) == '1';
        }
    }

    public String version = "";
    public RegistroCandidatos reg;       // Último candidato principal enviado a la mesa
    public String centro = " ";
    public boolean autorizadoParaReenviar = true;
    public Date horaUltimaAsignacion;
    public String colaActual;
    public int citasActuales;

    String puesto;                       // Mesa
    String nombre;                       // Código del operador
    int estado = 0;
    String localizacion = " ";
    boolean operativo = true;
    private final List<DatosCapacidad> capacidades = new ArrayList<>();
    private final List<String> suplencias = new ArrayList<>();

    /**
     * Establece el cliente operador con la mesa y el código del mensaje de conexión
     */
    public Operador(MensajeOperador msj) throws MensajeException {
        super(msj.getHandler());
        this.tipo = "operador";
        puesto = msj.getMesa();
        nombre = msj.getOperador();
    }

    public int getEstado()            { return estado; }
    public String getPuesto()         { return puesto; }
    /** El código con el que se conecta el operador */
    public String getNombre()         { return nombre; }
    public String getCentro()         { return centro; }
    public String getLocalizacion()   { return localizacion; }
    public boolean isOperativo()      { return operativo; }
    public void setOperativo(boolean v) { operativo = v; }

    /**
     * Al quedar libre, la mesa vuelve a estar operativa
     */
    public void setEstado(int nuevoEstado) {
        estado = nuevoEstado;
        // Only state 2 makes the mesa operativa again. Every other state leaves operativo as it
        // was.
        if (estado == 2) operativo = true;
    }

    public void setCentro(String c) {
        centro = (c == null) ? " " : c;
    }

    public void cargaLocalizacion(String mesa) {
        // Leading zeros are dropped so that "007 " and "7" look up the same mesa.
        // comprobarCapacidadesPorMesa builds its key the same way.
        String loc = Global.tablaPuestos.getLocalizacion(mesa.trim().replaceFirst("^0*", ""));
        localizacion = (loc == null) ? " " : loc;
    }

    public void mensajeRechazadaMesa() {
        enviaMensaje(MSG_MESA_RECHAZADA, puesto);
    }

    public void mensajeRechazadoOperador() {
        enviaMensaje(MSG_OPERADOR_RECHAZADO, nombre);
    }

    /**
     * Capacidades con tipo, como las envía el administrador: cola + 4 indicadores (1º capacidad, 4º favorita)
     */
    public void cargaCapacidades(String caps) {
        capacidades.clear();
        // Each piece is a queue name followed by its last four characters as indicators. For
        // example, "ABC1001-XY1000" gives ABC with "1001" and XY with "1000". Pieces of four
        // characters or fewer are skipped.
        for (String s : Global.split(caps == null ? "" : caps.trim(), '-')) {
            s = s.trim();
            if (s.length() > 4) capacidades.add(new DatosCapacidad(s.substring(0, s.length() - 4), s.substring(s.length() - 4)));
        }
    }

    /**
     * Capacidades, favoritas y suplencias de la tabla de operadores, ajustadas a la mesa
     */
    public void cargaInicialCapacidades(String codigoOperador) {
        RegistroOperadores regOp = GestorColas.getGestor().tablaOperadores.buscarCodigo(codigoOperador);
        capacidades.clear();
        // If the code is unknown, the operator has no capacities and the suplencias are left
        // unchanged.
        if (regOp == null) return;
        List<String> favoritas = lista(regOp.getFavoritas());
        for (String cola : lista(regOp.getCapacidad())) {
            // Every queue from the table starts active. Favourites get "1001" and all others get
            // "1000".
            capacidades.add(new DatosCapacidad(cola, favoritas.contains(cola) ? "1001" : "1000"));
        }
        setSuplencias(regOp.getSuplencias());
        // This must run after the list is filled, because it may switch queues off and it adds the
        // mesa's own queues.
        comprobarCapacidadesPorMesa();
    }

    /**
     * Las colas de la mesa se añaden a las del operador; si la mesa es exclusiva, solo quedan activas las suyas
     */
    public void comprobarCapacidadesPorMesa() {
        String mesa = puesto.trim().replaceFirst("^0*", "");
        if (!Global.tablaPuestos.hayDatos(mesa)) return;
        List<String> colasMesa = lista(Global.tablaPuestos.capacidades(mesa));
        // A mesa with no queues never applies exclusivity, even when it is marked exclusive.
        if (colasMesa.isEmpty()) return;
        boolean exclusiva = Global.tablaPuestos.esExclusivo(mesa);
        for (DatosCapacidad dc : capacidades) {
            // Removing each of the operator's queues from colasMesa leaves only the mesa queues
            // the operator lacks, and the loop below adds those.
            if (exclusiva && !colasMesa.contains(dc.nombre)) dc.Actual = false;
            colasMesa.remove(dc.nombre);
        }
        for (String cola : colasMesa) {
            DatosCapacidad dc = new DatosCapacidad(cola, "1000");
            // Marked so that capacidadesToString_2 leaves it out, and it is never reported as one
            // of the operator's own capacities.
            dc.deMesa = true;
            capacidades.add(dc);
        }
    }

    void setSuplencias(String supls) {
        suplencias.clear();
        suplencias.addAll(lista(supls));
    }

    /** "A-B-C" como lista, sin blancos */
    private static List<String> lista(String s) {
        List<String> l = new ArrayList<>();
        if (s == null) return l;
        for (String e : Global.split(s, '-')) {
            // Pieces are trimmed and uppercased, and empty ones are dropped. For example, "a- -b"
            // gives [A, B].
            if (!e.trim().isEmpty()) l.add(e.trim().toUpperCase());
        }
        return l;
    }

    public void aceptadaConexion(String nombreOperador, int estado, String favEstadisticas) {
        enviaMensaje(CONEXION_ACEPTADA, nombreOperador, estado, favEstadisticas == null ? " " : favEstadisticas);
    }

    /**
     * Envía las tablas que necesita la mesa: categorías estadísticas y colas
     * @param recarga true cuando se reenvían tras releer las tablas
     */
    public void enviarTablas(boolean recarga) {
        GestorColas gc = GestorColas.getGestor();
        gc.enviosMasivos.enviarTablaCodEstadisticos(this);
        gc.enviosMasivos.enviarTablaColas(this);
    }

    /** Capacidades propias del operador con sus indicadores, en el formato del administrador */
    public String capacidadesToString_2() {
        StringBuilder sb = new StringBuilder();
        for (DatosCapacidad dc : capacidades) {
            // Queues added by the mesa are skipped. A single space stands for "none".
            if (dc.deMesa) continue;
            if (sb.length() > 0) sb.append('-');
            sb.append(dc.nombre).append(dc.tipo);
        }
        return sb.length() == 0 ? " " : sb.toString();
    }

    public String suplenciasToString() {
        return suplencias.isEmpty() ? " " : String.join("-", suplencias);
    }

    /**
     * Marca de no volver a remitir
     */
    public void marcarAsignacion(String cola, int citas) {
        // State 3 records that a candidate was just assigned, together with its queue, the number
        // of citas and the time.
        estado = 3;
        colaActual = cola;
        citasActuales = citas;
        horaUltimaAsignacion = new Date();
    }

    public boolean tieneAlgunaCapacidadActiva(String cola) {
        return tieneCapacidad(cola);
    }

    public Iterator<DatosCapacidad> iteradorCapacidades() {
        return capacidades.iterator();
    }

    public Iterator<String> iteradorSuplencias() {
        return suplencias.iterator();
    }

    public boolean tieneCapacidad(String cola) {
        for (DatosCapacidad dc : capacidades) {
            // Only active capacities count, and the name is compared without regard to case.
            if (dc.Actual && dc.nombre.equalsIgnoreCase(cola)) return true;
        }
        return false;
    }

    public boolean tieneFavorita(String cola) {
        for (DatosCapacidad dc : capacidades) {
            if (dc.Actual && dc.favorita && dc.nombre.equalsIgnoreCase(cola)) return true;
        }
        return false;
    }

    public boolean tieneAlgunaFavorita() {
        for (DatosCapacidad dc : capacidades) {
            // Unlike tieneFavorita, this also counts favourites that are not active at this mesa.
            if (dc.favorita) return true;
        }
        return false;
    }

    public boolean esSuplente(String cola) {
        for (String s : suplencias) {
            if (s.equalsIgnoreCase(cola)) return true;
        }
        return false;
    }

    /**
     * Cierra la conexión con el Operador
     */
    @Override
    public void cerrarConexion() {
        try {
            // Solo si es la mesa registrada, no otra que ya la haya sustituido
            if (gestor.operadores.get(puesto) == this) gestor.desconectarOperador(puesto);
        } catch (Exception exc) {
            ServidorMain.log.log(Level.WARNING, "Error al desconectar Operador \n{0}", exc.getMessage());
        }
    }

    @Override
    public String toString() {
        // The version is shown only when it is not empty.
        return "IP: " + ipAdd + "; Mesa: " + puesto + "; Operador: " + nombre + "; Estado: " + estado
                + (version.isEmpty() ? "" : "; Versión: " + version);
    }
}
