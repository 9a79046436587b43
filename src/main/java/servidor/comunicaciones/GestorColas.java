package servidor.comunicaciones;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.logging.Level;

import org.quickserver.net.server.ClientHandler;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.clientes.Administrador;
import servidor.clientes.Administradores;
import servidor.clientes.Cliente;
import servidor.clientes.Gestor;
import servidor.clientes.Gestores;
import servidor.clientes.Monitor;
import servidor.clientes.Monitores;
import servidor.clientes.Operador;
import servidor.clientes.Operadores;
import servidor.clientes.OperadoresDesconectados;
import servidor.datos.BaseDatos;
import servidor.datos.LogGenerico;
import servidor.datos.RegCandidato;
import servidor.datos.Resucitador;
import servidor.datos.ResumenColas;
import servidor.datos.TablaAcciones;
import servidor.datos.TablaCandidatos;
import servidor.datos.TablaCategoriasEstadisticas;
import servidor.datos.TablaColas;
import servidor.datos.TablaHuecos;
import servidor.datos.TablaMensajesGestores;
import servidor.datos.TablaOperadores;
import servidor.datos.TablaPuestos;
import servidor.datos.base.CursorPresentes;
import servidor.datos.base.CursorVinculados;
import servidor.datos.base.RegistroAcciones;
import servidor.datos.base.RegistroCandidatos;
import servidor.datos.base.RegistroColas;
import servidor.datos.base.RegistroHuecos;
import servidor.datos.base.RegistroOperadores;
import servidor.datos.base.TablaProductos;
import servidor.utiles.ColaMensajes;
import servidor.utiles.EstimadorRetrasos;
import servidor.utiles.Fecha;
import servidor.utiles.Global;
import servidor.utiles.Pinger;

/**
 * Gestiona el funcionamiento del servidor de una forma global.
 * Los mensajes que entran o salen de los módulos de comunicación con los clientes se analizan aquí.
 * Hay una cola de mensajes, y un thread sin espera ocupada. Los mensajes entran (concurrentemente)
 * por los diferentes handlers (de cliente) y son procesados secuencialmente por el Thread.
 * <p>
 * Los mensajes procedente de Operador o Gestor tienen un parámetro que indica el identificador del cliente origen.
 */
public class GestorColas {

  /**
   * Cola de mensajes recibidos y que esperan para ser procesados
   */
  public final ColaMensajes colaMensajes = new ColaMensajes();

  // Colecciones de clientes conectados
  public Operadores operadores;
  public OperadoresDesconectados operadoresDesconectados;
  public Gestores gestores;
  public Monitores monitores;
  public Administradores administradores;
  // Objetos de acceso a las tablas.
  public TablaCandidatos tablaCandidatos;
  public TablaHuecos tablaHuecos;
  public CursorPresentes tablaPresentes;
  public TablaOperadores tablaOperadores;
  public TablaAcciones tablaAcciones;
  public TablaColas tablaColas;
  public TablaMensajesGestores tablaMsjGestores;
  public TablaProductos tablaProductos;
  public TablaCategoriasEstadisticas tablaCategorias;
  public TablaPuestos tablaPuestos;

  public GestorEnviosMasivos enviosMasivos;
  public Resucitador resucitador = null; // Se inicializa con las COLAS.

  public boolean ordenarConPrioridad; // true: pr citas previas; false: por hora de llegada.
  private int ejecucionesPrioridad = 0;
  /**
   * Estimador de tiempo de espera de presentes
   */
  private final EstimadorRetrasos estimador;
  /**
   * Fichero con parámetros de la configuración de la sesión actual
   */
  private final Configuracion conf;
  private static GestorColas yo;

  private volatile int monitoresVivos = 0;
  private static final int TIMEOUT_FANTASMA = 60 * 1000; // Un minuto máximo sin comunicaciones por parte de un operador

  private LogGenerico logNotificaciones = null;
  private LogGenerico logConexiones = null;

  /**
   * Último resumen enviado a los clientes.
   * Se utiliza para no enviar mensajes redundantes.
   */
  public String ultimoResumen = "";

  /**
   * Clase con valores estadísticos de las colas
   */
  public ResumenColas resumen;

  /**
   * Retraso máximo (ms) en el proceso de un mensaje antes de registrar un aviso
   */
  static long maxRetrasoMensaje = 10000L;

  /**
   * Constructor de la clase.
   * Carga de los datos de las diferentes tablas de acceso.
   */
  public GestorColas() {

    // The static reference is published before any table is loaded, so getGestor() can return a
    // partly built instance while this constructor is still running.
    yo = this;

    // Se crean e inician las tablas.
    tablaAcciones = new TablaAcciones();
    // Tables load in dependency order: candidates must exist before CursorPresentes wraps them,
    // and colas before comprobarSiColaCero and the resucitador use them.
    tablaAcciones.cargar("SELECT * FROM   AccionesHoy");

    tablaCandidatos = new TablaCandidatos();
    tablaCandidatos.cargar("SELECT * FROM Candidatos");

    tablaHuecos = new TablaHuecos();
    tablaHuecos.cargar("SELECT * FROM Huecos");
    tablaHuecos.cargarTablaRangoHuecos();

    tablaPresentes = new CursorPresentes(tablaCandidatos);
    tablaOperadores = new TablaOperadores();
    tablaOperadores.cargar("SELECT * FROM operadores WHERE activo=1");
    tablaColas = new TablaColas();
    tablaColas.cargar( "SELECT Colas.*, SalasEspera.TiempoEspera,  SalasEspera.TextoSalaEspera "
                     + "FROM Colas LEFT OUTER JOIN SalasEspera ON Colas.IdSalaEspera = SalasEspera.IdSalaEspera ");

    conf = Configuracion.getConfiguracion();
    // Starts empty so that, with modoColaCero off, grabarNuevoTiqueColaCero returns null at once.
    colaCero = "";

    if (conf.modoColaCero) comprobarSiColaCero();
    // The candidates table gets the colas reference only after both have loaded.
    tablaCandidatos.tablaColas = tablaColas;
    tablaAcciones.tablaOperadores = tablaOperadores;
    tablaMsjGestores = new TablaMensajesGestores();
    tablaProductos = new TablaProductos();
    tablaPuestos = new TablaPuestos();
    tablaPuestos.cargarTabla();
    tablaCategorias = new TablaCategoriasEstadisticas();
    tablaCategorias.recargar();

    // Cargar valores de configuración;
    if (conf.maxRetrasoMensaje != 0) maxRetrasoMensaje = conf.maxRetrasoMensaje;

    // Without the resucitar flag resucitador stays null, so every use of it elsewhere is guarded
    // by conf.resucitar or a null check.
    if (conf.resucitar) {
      resucitador = new Resucitador(tablaColas);
      // Restaurar candidatos resucitables
      tablaCandidatos.restaurarResucitados(resucitador);
    }

    // With prioridadCitaPrevia at zero the flag starts false; enviaPresenteAMesa and
    // contarPresentes switch it afterwards.
    if (conf.prioridadCitaPrevia > 0) ordenarConPrioridad = true;

    operadores = new Operadores();
    operadoresDesconectados = new OperadoresDesconectados();
    gestores = new Gestores();
    monitores = new Monitores();
    administradores = new Administradores();
    enviosMasivos = new GestorEnviosMasivos();
    // Estimador de tiempos de espera de los presentes.
    estimador = new EstimadorRetrasos(this);
    // Generador de resúmenes de colas para los informes al Administrador
    resumen = new ResumenColas();
    // Referencia estática utilizada por Cliente
    Cliente.gestor = this;
  }
  private String colaCero;


  public final void comprobarSiColaCero() {
    // An empty cola name switches off modoColaCero for the whole session, not only for this call.
    if (conf.colaCero.length() < 1 ) {
      conf.modoColaCero = false;
      colaCero = "";
      System.out.println("No se ha definido una cola valida para ColaAutoenvio en el fichero configuracionServidor.ini");
      return;
    }

    // The named cola must also be active; if not, both the configuration and the local copy are
    // cleared so later calls cannot use it.
    if ( tablaColas.buscarColaCeroActiva(conf.colaCero) == null) {
        System.out.println("No existe una cola Activa para  AutoenvioColaCero");
        conf.modoColaCero = false;
        conf.colaCero = "";
        colaCero     = "";
        return;
    }
    // Todo correcto.
    colaCero = conf.colaCero.toUpperCase();
  }

  public void releerTablas() {
    // Se recarga el contenido de las tablas en memoria
    if (BaseDatos.bd().recuperacionActivada) {
      System.out.println(" El sistema está desconectado del servidor SQL. No es posible recargar tablas");
      System.out.println(" Esta debe ser una situación temporal. Contacte con el Administrador de su red");
      return;
    }

    tablaOperadores.recargar();
    tablaAcciones.recargar();
    tablaColas.recargar();
    tablaCandidatos.recargar();
    tablaHuecos.recargar();
    // The range table is rebuilt after the huecos so it matches the reloaded rows.
    tablaHuecos.cargarTablaRangoHuecos();
    // Reloads Global.tablaPuestos, which is a different field from this class's tablaPuestos.
    Global.tablaPuestos.cargarTabla();

    // Locations are read again from the freshly loaded tables before the tables are sent to
    // clients.
    operadores.cargarLocalizacion();

    if (gestores != null) gestores.enviarTablas();
    if (operadores != null) operadores.enviarTablas(true);
    if (administradores != null) administradores.enviarTablas();
    // Restaurar candidatos resucitables
    tablaCandidatos.restaurarResucitados(resucitador);
    System.out.println("Recarga de datos completada");
  }

  /**
   * Permite el acceso al la única instancia de la clase.
   *
   * @return la instancia de la clase.
   */
  public static GestorColas getGestor() {
    return yo;
  }

  /**
   * Pone a funcionar el gestor de cola de mensajes
   */
  public void arranca() {
    // Only one reading thread should be started. Messages are processed one after another, and
    // that depends on there being a single consumer.
    ThreadLecturaColaMensajes hilo = new ThreadLecturaColaMensajes();
    hilo.start();
  }

  // ------------------------- Para informar sobre el estado en ventana principal
  /**
   * Crea un array de Strings con el estado de varios parámetros del servidor.
   * <br>0 "AUTOMÁTICO" o "MANUAL"
   * <br>1  "ACTIVADO" o "DESACTIVADO" (comprobación de monitores)
   * <br>2  "SI" o "NO" (gestor presente)
   * <br>3 número de candidatos presentes
   * <br>4 número de operadores conectados
   * <br>5 turno actual
   * <br>6 prioridad de cita previa
   * <br>7 gestión de huecos
   * <br>8 ruta de la base de datos
   * <br>9 modo recuperación
   * @return la lista de datos
   */
  public String[] obtenerEstado() {
    // Field order is positional; the main window reads entries 0 to 9 by index as listed above.
    String[] datos = new String[10];
    datos[0] = (Global.modoAutomatico) ? "AUTOMÁTICO" : "MANUAL";
    datos[1] = (conf.comprobarMonitores) ? "ACTIVADO" : "DESACTIVADO";
    datos[2] = (conf.modoSinGestor) ? "NO" : "SI";
    datos[3] = String.valueOf(contarPresentes());
    datos[4] = String.valueOf(operadores.cuenta());
    // Any turn other than "M" is shown as afternoon.
    datos[5] = Global.main.getTurno().equals("M") ? "Mañana": "Tarde";
    datos[6] = String.valueOf(conf.prioridadCitaPrevia);
    datos[7] = conf.gestionHuecosActivada? "SI": "NO";
    datos[8] = BaseDatos.bd().pathAteneo;
    datos[9] = BaseDatos.bd().recuperacionActivada? "RECUP SI": "RECUP NO";
    return datos;
  }

  // --------------------------------------------  Sección Operadores
  /**
   * Acciones a realizar con un operador recién conectado.
   * <br>Detecta mesas duplicadas
   * <br>Comprueba existencia del operador en la tabla
   * <br>Siempre que falle una comprobación, se notifica y no se le admite.
   * <br>Ya admitido al operador, se le envían las tablas necesarias y las acciones pertinentes.
   *
   * @param operador conectado
   * @return true si el operador queda admitido y registrado en la tabla de acciones
   * @throws Exception
   */
  public boolean nuevoOperador(Operador operador) throws Exception {
    // A non-zero estado means a reconnection, so any cached entry for the same mesa is removed
    // before the duplicate check.
    if (operador.getEstado() != 0) {
      operadores.remove(operador); // Limpia de caché cualquier operador que tenga la misma mesa.
    }
    String puesto = operador.getPuesto();
    int numMesa;
    String nombreOperador;
    try {
      // The puesto must be an integer. For example "12" is accepted and "12A" is rejected before
      // anything else is checked.
      numMesa = Integer.parseInt(operador.getPuesto());
    } catch (NumberFormatException exc) {
      // No es un numero entero. No se admite
      operador.mensajeRechazadaMesa(); // Bloquea al cliente
      return false;
    }

    // se admite la primera conexión para esa mesa
    if (operadores.contiene(operador)) {
      // El objeto ya existia en la caché. No se admite.
      operador.mensajeRechazadaMesa(); // Bloquea al cliente
      return false;
    }

    // Accepted mesas are 1 to 999 inclusive.
    if ((numMesa < 1) || (numMesa > 999)) {
      operador.mensajeRechazadaMesa();
      return false;
    }

    String codigoOperador = operador.getNombre();

    // Ese código ya puede estar conectado. En ese caso, se rechaza el intento.
    if (operadores.codigoOperadorConectado(codigoOperador)) {
      operador.mensajeRechazadoOperador(); // Bloquea al cliente
      return false;
    }
    // Si el código es erroneo, se rechazará también
    RegistroOperadores regOp = tablaOperadores.buscarCodigo(codigoOperador);
    if (regOp == null) {
      operador.mensajeRechazadoOperador(); // Bloquea al cliente
      return false;
    }

    // ¿Este puesto es totalmente nuevo?
    tablaPuestos.nuevoPuesto( puesto);

    nombreOperador = regOp.getNombre();

    // Se recuperan las capacidades, bien del operador desconectado, o bien de la tabla de operadores.
    if (operadoresDesconectados.contiene(codigoOperador)) {
      operador.cargaCapacidades(operadoresDesconectados.getCapacidades(codigoOperador));
      // Ahora se ajustan las capacidades a la mesa asignada
      operador.comprobarCapacidadesPorMesa();
      // The saved copy is used once and then dropped.
      operadoresDesconectados.eliminar(codigoOperador);
    }
    else {
      operador.cargaInicialCapacidades(codigoOperador);
    }
    // Cargar la localización según la mesa
    operador.cargaLocalizacion(operador.getPuesto());
    // Cargar el centro
    operador.setCentro(regOp.getCentro());

    // Añadir el nuevo operador a la caché de operadores
    operadores.add(operador);
    
    // Si no hay acciones registradas para el operador, se trata como una primera conexión
    if (operador.getEstado() != 0) {
      if (tablaAcciones.buscar(operador) == null) {
        operador.setEstado(0);
      }
    }


    // States seen here are 0 for new, 1 for connected, 2 for free, 3 for waiting, 4 for busy and 5
    // for resting. A new operator ends up in state 1.
    if (operador.getEstado() == 0) {
      // Primera conexión
      tablaAcciones.primeraConexion(operador.getPuesto(), operador.getNombre(), operador.getCentro());
      operador.setEstado(1);
    }
    else if (operador.getEstado() == 2) {
      // Operador conectado y marcado como libre
      operadores.meterEnLibres(operador);
      tablaAcciones.cambiaEstado(operador.getPuesto(), operador.getNombre(), 0, operador.getEstado(), "");
    }
    else {
      // Every other reconnecting state is recorded as 1, but the operator object keeps its
      // previous estado.
      tablaAcciones.cambiaEstado(operador.getPuesto(), operador.getNombre(), 0, 1, "");
    }

    operador.aceptadaConexion(nombreOperador, operador.getEstado(), regOp.getFavEstadisticas());

    // Enviar a los clientes los datos de este nuevo operador: número de mesa y nombre

    gestores.enviarAltaOperador(operador.getPuesto(), nombreOperador);
    operador.enviarTablas(false);
    administradores.enviarMensaje(Administrador.MSG_CAMBIO_CAPACIDAD, operador.getNombre(), operador.capacidadesToString_2(), operador.suplenciasToString());
    RegistroAcciones reg;
    // Returns false only when no action row can be found even after primeraConexion; by then the
    // operator has already been added and notified.
    if ( (reg = tablaAcciones.buscar(operador)) != null ) {
      administradores.comunicarCambioEnAcciones(reg.registro());
      return true;
    }
    else return false;
   }

  /**
   * El operador se da de baja, así como sus datos en acciones y caches
   *
   * @param mesa
   * @throws Exception
   */
  public void desconectarOperador(String mesa) throws Exception {
    Operador operador;

    operador = operadores.get(mesa);
    if (operador == null) {
      return;
    }
    // The action row is updated before the connection is closed, and a null result would make the
    // administrator notice below fail.
    RegistroAcciones reg = tablaAcciones.cambiaEstado(operador.getPuesto(), operador.getNombre(), 0, 0, "");  // codigo 0=desconexion

    operador.getHandler().closeConnection();
    operadores.remove(operador);
    System.out.println("Operador desconectado en la mesa " + mesa);
    gestores.enviarCambioEstadoMesa(mesa, "0");

    // Enviar aviso a los administradores
    administradores.comunicarCambioEnAcciones(reg.registro());

    // Suplencias are recalculated because one fewer operator is now available.
    resumen.calcularSuplencias();

  }

  /**
   * El operador queda esperando al candidato enviado a su mesa
   *
   * @param mensaje
   */
  public void puestoEsperando(MensajeOperador mensaje) {
    // State 3 means waiting for the candidate already sent to the mesa.
    accionesCambioDeEstado(mensaje, 3);
  }

  /**
   * El operador ya ha terminado  de atender, y se da de baja el regisro del Candidato (estado FINALIZADO (F)
   *
   * @param mensaje
   */
  public void puestoLibre(MensajeOperador mensaje) {
    Operador op = operadores.get(mensaje.getMesa());
    if (op == null) return;

    try {
      // The operator goes back to the free cache before the state change, so the next assignment
      // cycle can pick it up.
      operadores.meterEnLibres(op);
      // The earlier state decides whether the last candidate can be resurrected.
      int estadoAnterior = op.getEstado();
      op.setEstado(2);

      accionesCambioDeEstado(mensaje, 2);
      // Code 4 is the normal end of service: the candidate is finalized and can be resurrected.
      if ( mensaje.codigo == MensajeOperador.ESTADO_TRABAJO_A_LIBRE)  {
         tablaCandidatos.ponerEstadoFinalizado(mensaje.getId(), false);
         gestores.enviarCambioEstadoCandidato(tablaCandidatos.buscarRegistroPorId(mensaje.getId()));
         if (conf.resucitar) {
           if (op.reg != null) resucitador.add(op.reg);
         }
      }
      else {
        // Lo resucitamos, pero solo si estaba en estado 3 (esperando)
        if (estadoAnterior == 3) {
          if (conf.resucitar) {
            if (op.reg != null) resucitador.add(op.reg);
          }
        }
      }
      gestores.enviarCambioEstadoMesa(op.getPuesto(), "2");
      resumen.calcularSuplencias();
    } catch (Exception exc) {
        ServidorMain.logException("ERROR al poner estado LIBRE al operador\n" + op.toString() + "\n" + mensaje.toString(), exc);
    }
  }

  /**
   * Envía al operador los datos del candidato que debe atender
   */
  void enviaMensajeNuevoContribuyente(Operador op, int tipoMensaje,  RegistroCandidatos reg, String ticket) {
    // A ticket passed in replaces the record's own, so linked appointments show the ticket of the
    // main one.
    String elTicket = ticket == null  ?  reg.getNumeroTicket() : ticket;
    StringBuilder sb = new StringBuilder();
    // Pipe-separated fields in this fixed order: nif, nombre, citaMultiple, cola, ticket, id,
    // codigoGestor.
    sb.append(reg.getNif()).append('|').append(reg.getNombre()).append('|').append(reg.getCitaMultiple()).append('|');
    sb.append(reg.getCola()).append('|').append(elTicket).append('|').append(reg.getId());
    sb.append('|').append(reg.getCodigoGestor());
    // Only type 2, the main candidate, is remembered in op.reg for a later resurrection; type 3
    // linked appointments are not.
    if (tipoMensaje == 2) op.reg = reg;
    op.enviaMensaje(tipoMensaje, sb.toString());
  }



  // =======================  AUTOMÁTICO Y MANUAL ====================
  /**
   * Recorre los presentes y, para cada uno, localiza un operador libre que pueda atenderlo.
   */
  public void enviaPresenteAMesa() {
    Operador opLibre = null;
    boolean monitoresComprobados = false;
    String txt;
    try {
      RegistroCandidatos reg;
      int contador = 0;
      tablaPresentes.principio();
       while (tablaPresentes.haySiguiente()) {
          reg = (RegistroCandidatos) tablaPresentes.siguiente();
          String colaDemandada = reg.getCola();
          // trim() is called before the null test, so a null mesa would throw here and end the
          // whole cycle in the catch.
          String mesaPreferente = reg.getMesa().trim();

          opLibre = null;
          // A preferred mesa overrides the capability search. If that mesa is not free, the
          // candidate waits; it is not sent to another mesa.
          if (mesaPreferente != null && mesaPreferente.length() > 0) {
            // búsqueda del operador libre por mesa
            opLibre = operadores.buscaPorMesa(mesaPreferente);
          }
          else {
            // búsqueda del operador libre con capacidades
            opLibre = operadores.buscaLibreConCapacidad(colaDemandada);
          }
          if (opLibre != null) {
            // Monitors are checked once per cycle and only once a free operator is found. If the
            // check fails, no candidate is sent in this cycle.
            if (!monitoresComprobados ) {
              // Comprobar si están conectados los monitores necesarios
              if (conf.comprobarMonitores) {
                if ( ! compruebaMonitoresConectados()  )  return;
              }
              monitoresComprobados = true;
            }
            enviaMensajeNuevoContribuyente(opLibre, 2, reg, null);
            // Marca de no volver a remitir
            opLibre.marcarAsignacion(colaDemandada, reg.getCitaMultiple());
            // saca al operador -ya ocupado- de la cache de libres
            operadores.sacarDeLibres(opLibre);
            // poner el estado del registro del candidato en tabla de candidatos
            tablaCandidatos.ponerEstadoDescartado(reg.getId(), opLibre.getNombre(), opLibre.getPuesto(), opLibre.getCentro());
            gestores.enviarPresenteAMesa(opLibre.getPuesto(), reg.registro());
            /*
            * Enviar aviso a monitores y administradores, y contabilizar en la tabla de acciones de operador.
            */
            String sala = tablaColas.getSalaEspera(colaDemandada);
            RegistroAcciones regCambiado = tablaAcciones.cambiaEstado(opLibre.getPuesto(), opLibre.getNombre(), reg.getCitaMultiple(), 3, colaDemandada);
            administradores.comunicarCambioEnAcciones(regCambiado.registro());
            monitores.notificarAlta(reg.getNif(), reg.getNumeroTicket(), opLibre.getPuesto(), sala, reg.getHoraCalculada2(), opLibre.getLocalizacion());
            // Enviar los vinculados, si hubiera alguno.

            if (reg.getCitaMultiple() > 1) {
              EnviarVinculados(opLibre, reg.getCitaVinculada(), reg.getNumeroTicket());
            }
            // Enviar al operador los aviso de cita previas para las misma persona
            if (reg.provieneDeCitaPrevia()) buscarMascitas(opLibre,reg.getNif(),reg.getNumeroTicket());
            // Controlar el bucle de presentes:
            // Numero maximo de colas simultaneas por ciclo
            contador++;
            // Controlar si mantenemos el contador de prioridades
            ejecucionesPrioridad++;
            // Counts the assignments made while cita previa has priority. For example, with
            // prioridadCitaPrevia 2, the third assignment sets the order back to arrival time and
            // the counter back to zero.
            if (ejecucionesPrioridad > conf.prioridadCitaPrevia) {
               ejecucionesPrioridad = 0;
               ordenarConPrioridad = false;
            }
            else {
               ordenarConPrioridad = true;
            }
            // The loop stops as soon as no free operator is left, since no later presente can be
            // placed.
            if ( operadores.cuentaLibres() == 0) return;
            // At most colasSimultaneas assignments are made per call; the rest wait for the next
            // cycle.
            if (  contador >= conf.colasSimultaneas ) return;
          }
       }// final del while
    }
    catch (Exception exc) {
       txt = "Error al enviar Presente a Mesa: ";
       ServidorMain.log.log(Level.WARNING, "{0}\n{1}", new Object[] {txt, exc.getMessage()});
       ServidorMain.logException(txt, exc);
    }
  }   // enviaPresenteAMesa

  public void buscarMascitas(Operador op, String nif, String ticket) {
          // Buscar el segundo ticket
          RegistroCandidatos segundaCola = tablaCandidatos.buscarMasCitasPorNif(nif);
          if (segundaCola != null) {
             op.enviaMensaje(24, String.valueOf(segundaCola.getId()), segundaCola.getCola(), ticket);
          }
  }
  /**
   * Envía al operador las citas vinculadas a la primera cita
   */
  public void EnviarVinculados(Operador op,String   clave, String  ticket) {
    CursorVinculados vinculados = new CursorVinculados(tablaCandidatos);
    // The cursor walks only the candidates linked by the given key.
    vinculados.actualizar(clave);
    RegistroCandidatos reg;
    while (vinculados.haySiguiente()) {
          reg = (RegistroCandidatos)vinculados.siguiente();
          enviaMensajeNuevoContribuyente(op, 3, reg, ticket);
          // A failure to mark one linked record is printed and the loop goes on with the rest.
          try {
            tablaCandidatos.ponerEstadoDescartado(reg.getId(),op.getNombre(), op.getPuesto(), op.getCentro());
          }
          catch (Exception ex) {
           ex.printStackTrace();
          }
    }
  }


  /**
   * Cuando se envía un presente concreto a una mesa.
   * @param idPresente
   * @param mesa
   * @param autoenvio true si procede de un autoenvío de cola cero
   */
  public void enviaPresenteAMesaManual(int idPresente, String mesa, Boolean autoenvio) {
    int numeroCitas;
    String sala;
    RegistroCandidatos reg = null;

    try {


      // Refreshes the presentes up to one hour ahead, 3600000 ms, so a candidate whose calculated
      // time is slightly in the future can still be picked by id.
      Operador operador = operadores.buscaPorMesa(mesa);
      tablaPresentes.actualizar( new Timestamp(System.currentTimeMillis() + 3600000L), false);
      // búsqueda del presente con su identificador
      if (operador != null) {
        // If the mesa is not connected or the id is not among the presentes, nothing is sent and
        // nothing is reported.
        if ((reg = tablaPresentes.buscarId(idPresente)) != null) {
          numeroCitas = reg.getCitaMultiple();
          /*
           * Envio al operador
           */
          enviaMensajeNuevoContribuyente(operador, 2, reg,  null);
          /*
           * Marca de no volver a remitir
           */
          operador.marcarAsignacion(reg.getCola(), numeroCitas);
          /*
           * Sacar al operador de la caché de libres
           */
          operadores.sacarDeLibres(operador);
          /*
           * Añadir al registro del candidato el operador y la mesa que le
           * ha atendido
           */
          tablaCandidatos.ponerEstadoDescartado(idPresente, operador.getNombre(), operador.getPuesto(), operador.getCentro());
          /*
           * Enviar aviso a los administradores
           */
          RegistroAcciones regCambiado = tablaAcciones.cambiaEstado(mesa, operador.getNombre(), numeroCitas, 3, reg.getCola());
          administradores.comunicarCambioEnAcciones(regCambiado.registro());

          // Autoenvio from cola cero skips gestores, monitores and linked appointments; the
          // gestores already received the new ticket from grabarNuevoTiqueColaCero.
          if (!autoenvio) {
            gestores.enviarPresenteAMesa(mesa, reg.registro());
            sala = tablaColas.getSalaEspera(reg.getCola());
            monitores.notificarAlta(reg.getNif(), reg.getNumeroTicket(),
                                    mesa, sala, reg.getHoraCalculada2(), operador.getLocalizacion());
            /*
             * Enviar las citas vinculadas
             */
            if (numeroCitas > 1) {
              EnviarVinculados(operador, reg.getCitaVinculada(), reg.getNumeroTicket());
            }
            // Enviar las citas previas
            if (reg.provieneDeCitaPrevia()) buscarMascitas(operador,reg.getNif(),reg.getNumeroTicket());

          }
        }
      }
    }
    catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Error al enviar Presente a Mesa: \n{0}", exc.getMessage());
    }
  }

  /**
   * Un presente es reenviado a una Cola (por gestión de operador)
   *
   * @param mensaje
   */
  public void reenviaPresenteSegundaCola(MensajeOperador mensaje) {
    RegistroCandidatos reg;
    try {
      // params[2] is the target cola and params[3] the candidate id.
      tablaCandidatos.PresentesSegundaCita(mensaje.params[2], mensaje.params[3]);
      // Enviar al gestor
      reg = tablaCandidatos.buscarId(Integer.parseInt(mensaje.params[3]));
      gestores.enviarNuevoCandidato("-1", reg.registro());
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Error en reenvio: \n  {0}\n{1}", new Object[] {mensaje.toString(), exc.getMessage()});
    }
  }

  /**
   *  El servidor recibe el mensaje confirmación del descanso
   * @param mensaje
   */
  public void confirmarDescansoOperador(MensajeOperador mensaje) {
    try {
      //Cambiamos el estado del operador a no operativo => tendrá suplencia
      Operador operador = operadores.get(mensaje.getMesa());
      // A non-operative operator is covered by substitutes, so suplencias are recalculated next.
      if (operador  != null ) operador.setOperativo(false);
      //recalculamos suplencias
      resumen.calcularSuplencias();

    } catch (Exception exc) {
         ServidorMain.log.log(Level.WARNING, "Error en Confirmar Descanso: \n  {0}\n{1}", new Object[] {mensaje.toString(),exc.getMessage()});
    }
  }

  /**
   * Un presente es reenviado a una Cola (por gestión de operador)
   *
   * @param mensaje
   */
  public void reenviaPresenteACola(MensajeOperador mensaje) {
    RegistroCandidatos reg;
    try {
      /*
       * Registro original del candidato
       */
      reg = tablaCandidatos.buscarId(Integer.parseInt(mensaje.params[3]));
      /*
       * Código del operador
       */
      String codOperador = reg.getOperador();
      /*
       * Mesa de destino, si viene indicada
       */
      String mesa=" ";
      // Without a fifth parameter the target mesa is a single space, meaning no preferred mesa.
      if (mensaje.params.length > 4) mesa=mensaje.params[4];
      /*
       * Marcar que fue reenviado
       */
      if (!codOperador.endsWith("*")) {
        codOperador = codOperador + "*";
        if (codOperador.length()>15) codOperador=codOperador.substring(0,12)+"**";
      }
      /*
       * Nuevo candidato presente en la cola de destino
       */
      RegistroCandidatos nreg;
      // The new record keeps the earlier of the presence time and the calculated time, so
      // forwarding never makes the candidate wait longer.
      if (reg.getHoraPresente().before(reg.getHoraCalculada())) {
         nreg = tablaCandidatos.nuevoCandidatoPresenteReenvio(reg.getNif(), reg.getNombre(), reg.getHoraCita(), reg.getTurno(), reg.getNumeroTicket(),
            mensaje.params[2], tablaColas.codigoEstadistico(mensaje.params[2]), codOperador, reg.getNiu(), reg.getHoraPresente(), reg.isGestionHuecos(), reg.isDNIe(), mesa, reg.getCentro());
      }
      else {
        nreg = tablaCandidatos.nuevoCandidatoPresenteReenvio(reg.getNif(), reg.getNombre(), reg.getHoraCita(), reg.getTurno(), reg.getNumeroTicket(),
          mensaje.params[2], tablaColas.codigoEstadistico(mensaje.params[2]), codOperador, reg.getNiu(), reg.getHoraCalculada(), reg.isGestionHuecos(), reg.isDNIe(), mesa, reg.getCentro());
      }

      /*
       * Enviar al gestor
       */
      gestores.enviarNuevoCandidato("-1", nreg.registro());

    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Error en reenvio: \n  {0}\n{1}", new Object[] {mensaje.toString(), exc.getMessage()});
    }
  }

  /**
   * El operador informa que atiende al candidato y el puesto queda ocupado
   *
   * @param mensaje
   */
  public void puestoOcupado(MensajeOperador mensaje) {
    Operador operador = operadores.get(mensaje.getMesa());

    if (operador != null) {
      // Monitors drop the call from their display once the operator starts attending.
      monitores.notificarBaja(mensaje.getMesa());
      operador.setEstado(4);
      accionesCambioDeEstado(mensaje, 4);

      gestores.enviarCambioEstadoMesa(operador.getPuesto(), "4");

     }
    // The candidate is marked attended even when the mesa is unknown, because that update only
    // needs the id.
    try {
      tablaCandidatos.ponerEstadoAtendido(mensaje.getId());
      gestores.enviarCambioEstadoCandidato(tablaCandidatos.buscarRegistroPorId(mensaje.getId()));

      } catch (Exception exc) {
        ServidorMain.log.log(Level.WARNING, "El registro de candidato con Id {0} provocó un error al pasar a estado ''A''", mensaje.getId());
      }

  }

  /**
   * Candidato pasa a Vinculacion. El operador no quedará libre.
   * Pone al candidato en estado "Finalizado"
   * Poner al operador en estado 4
   *
   * @param mensaje
   */
  public void puestoEnVinculacion(MensajeOperador mensaje) {
    Operador operador = operadores.get(mensaje.getMesa());

    if (operador != null) {
      try {
        // State 4 keeps the operator busy while linked appointments are worked through.
        operador.setEstado(4);
        // The true flag separates finalizing for vinculación from a normal end of service.
        tablaCandidatos.ponerEstadoFinalizado(mensaje.getId(), true);
        gestores.enviarCambioEstadoCandidato(tablaCandidatos.buscarRegistroPorId(mensaje.getId()));

        accionesCambioDeEstado(mensaje, 4);
        gestores.enviarCambioEstadoMesa(operador.getPuesto(), "4");

        if (conf.resucitar) {
          // Only the candidate this operator was actually sent is resurrected; any other id is
          // ignored.
          if (  (operador.reg != null) && (mensaje.getId() == operador.reg.getId()) ) {
            resucitador.add(operador.reg);
          }
        }

      } catch (Exception exc) {
        ServidorMain.log.log(Level.WARNING, "Error en vinculacion: \n  {0}\n{1}", new Object[] {mensaje.toString(), exc.getMessage()});
        ServidorMain.logException("Error en vinculacion: \n  " + mensaje.toString(),  exc );
      }
    }

  }

  /**
   *  Enviar un resumen del estado de las colas al operador que lo ha solicitado.
   *  Calcular pendientes y suplencias
   * @param  mensaje que contiene la mesa del operador al que se quiere enviar el resumen
   */
  public void enviarResumenColasAOperador(MensajeOperador mensaje) {
    Operador operador = null;
    try {
      operador = operadores.get(mensaje.getMesa());

      if (operador == null) {
      	//Si hay alguna incidencia lo comentamos y salimos
	      ServidorMain.log.log(Level.CONFIG, "Operador NULL en enviarResumenColasAOperador. Mensaje= {0}", mensaje.toString());
        return;
      }
      // With resumen replies switched off, the operator is told to close the button rather than
      // getting data.
      if (!conf.contestarResumenColas) {
        operador.enviaMensaje(4,"CerrarBoton");
        return;
      }
      if (resumen != null) {
        String pendientes  = resumen.pendientesPorOperador(operador);
        String suplencias  = resumen.suplenciasPorOperador(operador);

        StringBuilder mensajePendientes = new StringBuilder("");
        if (pendientes != null ) mensajePendientes.append(pendientes);
        if (suplencias != null ) mensajePendientes.append(suplencias);
        
        operador.enviaMensaje(4,mensajePendientes.toString());
      }
    } catch ( Exception exc) {
      System.err.println("ERROR '"+ exc.getMessage() + "' en enviarResumenColasAOperador");
        if (operador != null) {
           System.err.println("No se enviaran datos a " + operador.getNombre());
      }
     }
  }

  /**
   * Actualiza la categoría estadística prioritaria de un Operador (tabla OPERADOR)
   * @param mensaje
   */

  public void actualizarCatEstadisticasOperador (MensajeOperador mensaje) {
    // Assumes the mesa is connected; an unknown mesa throws here.
    Operador operador = operadores.get(mensaje.getMesa());
    // Hacer UPDATE a la tabla con las categorías estadísticas preferentes
    tablaOperadores.cambiarFavoritasEstadisticas(operador.getNombre(),mensaje.params[2]);

  }

  /**
   * Actualiza la categoría estadística de un registro de CANDIDATO (tabla CANDIDATOS)
   * @param mensaje
   */
  public void actualizarRegistroCandidato (MensajeOperador mensaje) {
    int id = mensaje.getId();
    String nuevaCategoria = mensaje.params[3];
    tablaCandidatos.cambiarCategoriaEstadistica(id,nuevaCategoria);
  }


  /**
   * Solicitud de un nuevo tique en colaCero desde Operador.
   * @param mensaje
   */
  public void solicitadoTiqueColaCero(MensajeOperador mensaje) {
    RegistroCandidatos reg = null;

    // A null result covers every rejection listed at grabarNuevoTiqueColaCero as well as write
    // errors.
    reg = grabarNuevoTiqueColaCero(mensaje);
    if (reg != null) {
      // Envio del presente al Operador
      enviaPresenteAMesaManual(reg.getId(), mensaje.getMesa(), true);
    }
    else {
      // código de error
      Operador operador = operadores.get(mensaje.getMesa());
      // 28|XX tells the operator the cola cero ticket was refused.
      operador.enviaMensaje(28, "XX");  // Enviar al operador 28|XX
    }
  }
  /**
   * Enviar la lista de colas en las que está el operador asignado
   * @param mensaje recibido
   */
  public void enviarEstadoColasAOperador(MensajeOperador mensaje) {
    // Buscar el operador
    Operador operador = operadores.get(mensaje.getMesa());
    // The configuration switch is checked first, then the operator's own permission.
    if (!conf.enviarEstadoAOperadores) {
      operador.enviaMensaje(26, "SIN INFORMACION");
    }
    // Veriicar la autorización para el operador concreto
    else if (!operador.autorizadoParaReenviar)  {
      operador.enviaMensaje(26, "NO AUTORIZADO");
    }
    else {
      String listaColas = tablaColas.listaColasConOperador();
      operador.enviaMensaje(26, listaColas);
    }

  }

  /**
   * El operador pasa a Descanso
   *
   * @param mensaje
   */
  public void puestoDescansando(MensajeOperador mensaje) {
    Operador operador = operadores.get(mensaje.getMesa());
    if (operador == null) return;

    try {
      // A resting operator is taken out of the free cache so no presente is sent to it.
      operadores.sacarDeLibres(operador);
      int estadoAnterior = operador.getEstado();
      operador.setEstado(5);

      // Code 14 ends the current service before the rest; only then is the candidate finalized.
      if (mensaje.codigo == MensajeOperador.ESTADO_TRABAJO_A_DESCANSO ) {
         tablaCandidatos.ponerEstadoFinalizado(mensaje.getId(), false);
         gestores.enviarCambioEstadoCandidato(tablaCandidatos.buscarRegistroPorId(mensaje.getId()));

         // This branch does not check op.reg for null before adding it, unlike puestoLibre.
         if (conf.resucitar) resucitador.add(operador.reg);
      }
      else {
        // Lo resucitamos, pero solo si estaba en estado 3 (esperando)
        if (estadoAnterior == 3) {
          if (conf.resucitar) resucitador.add(operador.reg);
        }
      }

      accionesCambioDeEstado(mensaje, 5);
      gestores.enviarCambioEstadoMesa(operador.getPuesto(), "5");

    } catch (Exception exc) {
      String txt = "Error al poner estado DESCANSO al operador: " + operador.toString() + "\n  " + mensaje.toString() + "\n" + exc.getMessage();
      ServidorMain.log.warning(txt);
      ServidorMain.logException(txt, exc );
    }
  }

  /**
   * Un operador cambia de estado. La información se contabiliza (tabla acciones)
   * y se comunica a los administradores.
   *
   */
  public void accionesCambioDeEstado(MensajeOperador mensaje, int estado) {
    try {
      RegistroAcciones regCambiado = tablaAcciones.cambiaEstado(mensaje, estado);
      String registroCompleto = regCambiado.registro();
      administradores.comunicarCambioEnAcciones(registroCompleto);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Guarda en la tabla PRODUCTOS los contenidos del producto recibido
   *
   * @param msg
   */
  public void procesarMensajeProductosOperador(MensajeOperador msg) {
    tablaProductos.insertar(msg);
  }

  /**
   * Notificado el cierre de un ticket con notificaciones  (fichero notificaciones.log)
   *
   */
  public void mensajeNotificacionesEncontradas(MensajeOperador msg) {
    // Se almacenan los datos de las notificaciones en un fichero de texto
    try {
      // The log is opened on first use.
      if (logNotificaciones == null) {
        logNotificaciones = new LogGenerico("logAcciones", "notificaciones.log", "Candidatos con notificaciones");
        // aligerar(64, 32) is called once, when the log is created.
        logNotificaciones.aligerar(64, 32);
      }
      String linea;
      linea = Fecha.formatoFechaCorta(new Date());
      linea += "|" + msg.getTextoCmd();
      logNotificaciones.escribir(linea);
    } catch (Exception e) {
    }
  }

  /**
   * Mensaje del operador destinado al Administrador
   * @param msg
   */
  void mensajeDeMesaAAdministrador(MensajeOperador msg) {

    // Exactly three parameters are expected; any other count is dropped without a reply.
    if (msg.params.length == 3) {
        administradores.mensajeDeMesa(msg.getMesa(), msg.getOperador(), msg.params[2]);
    }
  }


  /**
   * Mensaje del operador destinado al Gestor
   * @param msg
   */
  void mensajeDeMesaAGestor(MensajeOperador msg) {
    if (msg.params.length == 3) {
        gestores.enviarMensajeDeMesa(msg.getMesa(), msg.getOperador(), msg.params[2]);
    }
  }

  public void operadorRun( String[] args) {
    operadores.operadorRun(args);
  }



  // --------------------------------------------  Sección Gestores
  /**
   * Cuando se conecta un nuevo gestor
   * @param gestor
   * @param codigo
   * @param tipo
   * @return true
   * @throws Exception 
   */
  public boolean nuevoGestor(Gestor gestor, String codigo, String tipo) throws Exception {

    // The gestor is registered before its code and type are set, so a broadcast in between could
    // reach it with those fields still unset.
    gestores.add(gestor);
    gestor.setCodigo(codigo);
    // A non-numeric tipo throws after the gestor is already in the collection.
    gestor.setTipo(Integer.parseInt(tipo));
    gestor.enviaMensaje(110, (Global.modoAutomatico) ? "Automatico" : "Manual");
    gestor.enviarEstadoMesas();
    enviosMasivos.enviarTablaColas(gestor);
    // se envían los rangos de huecos reservados al gestor
    if (tablaHuecos.rangosTieneContenido()){
      gestor.enviaMensaje(Gestor.MSG_RANGO_HUECOS, tablaHuecos.getcadenaRangos());
    }

    return true;
  }

  /**
   * Desconectar el gestor
   *
   * @param gestor
   * @throws Exception
   */
  public void desconectarGestor(Gestor gestor) throws Exception {
    gestores.remove(gestor);
    System.out.println("Gestor desconectado");
  }

  /**
   * Envia la tabla de candidatos y la de huecos al cliente
   *
   * @param cliente
   */
  public void enviarTablaCandidatos(Cliente cliente) {
    enviosMasivos.enviarTablaCandidatos(cliente);
    enviosMasivos.enviarTablaHuecos(cliente);
  }

  // ------------------------------ Peticiones de los Gestores -----------------------------
  /**
   * Modificar la Cola o la Mesa asignadas a un Candidato
   *
   * @param mensaje
   */
  public void modificaColaMesaCandidato(MensajeGestor mensaje) {
    try {
      RegCandidato regcan = new RegCandidato(mensaje);
      tablaCandidatos.modificaColaMesaCandidato(regcan);
       //Envio del registro modificado
      RegistroCandidatos rc = tablaCandidatos.buscarId(regcan.Id);
      gestores.enviarCambioEstadoCandidato(rc.registro());
    } catch (Exception exc) {
       exc.printStackTrace();
    }

  }

  /**
   * Cambiar el estado del candidato
   *
   * @param mensaje
   */
  public void modificarEstadoCandidato(MensajeGestor mensaje) {

    try {
      RegCandidato regcan = new RegCandidato(mensaje);
      regcan.codigoGestor = gestores.buscarCodigoGestor(regcan.numGestor);

      // Sin ticket asignado y pasando a estado P: se le asigna un ticket nuevo
      if ( (regcan.ticket.length() <= 2) && (regcan.estado.equals("P")) ) {
        grabarModificacionTicketCandidato(mensaje);
      }
      else {
        tablaCandidatos.cambiaEstado(regcan);
        /*
         * Envio del registro modificado
         */
        RegistroCandidatos rc = tablaCandidatos.buscarId(regcan.Id);
        if (rc != null) {
          gestores.enviarCambioEstadoCandidato(rc.registro());
          if (conf.resucitar) {
             // A candidate set back to P by a gestor is taken out of the resurrection list so it
             // is not released a second time.
             if (  regcan.estado.equals("P") &&  rc.resucitable ) {
               resucitador.quitar(rc);
             }
          }
        }
      }
     } catch (Exception exc) {
       ServidorMain.log.log(Level.WARNING, "ERROR al grabar registro de cambio de estado:\n{0}", mensaje.toString());
    }
  }

  /**
   * Grabar un nuevo candidato en la tabla candidatos con estado Presente
   *
   * @param msj
   */
  public void grabarNuevoCandidato(MensajeGestor msj) {
    RegistroColas regNumera;
    RegistroColas regCola;

    try {
      String colaTicket = msj.getCola();
      // The same cola serves both for numbering and as the real cola, so the second lookup below
      // returns the same record.
      regNumera = tablaColas.buscarCola(colaTicket);

      if (regNumera == null) {
        throw new Exception("Letra Cola no identificada: " + colaTicket);
      }

      String niu = " ";
      String colaReal = msj.getCola();

      regCola = tablaColas.buscarCola(colaReal);
     // ------------------ CONTROL DE HUECOS --------------------------
      // Si la cola es de cita previa y está activa la gestión de huecos, se busca un hueco
      // disponible para la hora; si no existe, se rechaza.
      Timestamp hora = msj.getHoraHHMM();
      Timestamp horaBonificada = hora;
      // A gestor number that is not connected leaves remitente null, and a refusal sent to it
      // below then throws.
      Gestor remitente = gestores.buscarGestor(Integer.parseInt(msj.getNumeroGestor()));
      RegistroHuecos regHueco;
      boolean usoGestionHuecos = false;

      if (regCola.isCitaPrevia()) {
        // se está tratando de una cita previa.
        niu = msj.getNif();
        // Huecos are checked only for cita previa colas, and a gestor can skip the check with
        // ignorarHuecos.
        if ( conf.gestionHuecosActivada && (!msj.ignorarHuecos()) ) {
          regHueco = tablaHuecos.horaCitaDisponible(hora, colaReal);
          // No free hueco: only the sender gets 416 and no ticket number is used up.
          if (regHueco == null) {
            remitente.enviaMensaje(Gestor.MSG_HUECO_OCUPADO, hora.toString(), colaReal);
            return;
          }
          else {
            // Informar a los gestores de la ocupación del hueco
            gestores.enviarMensaje(Gestor.MSG_OCUPAR_HUECO, regHueco.getCola(), regHueco.getHoraCita().toString(), "1");
            usoGestionHuecos = true;
          }
        }
      }

      // The bonificación is in minutes and moves the calculated time earlier. For example, 10
      // minutes on 09:30 gives 09:20 for ordering, while the cita time stays 09:30.
      if (regCola.getBonificacion() != 0) {
        horaBonificada = new Timestamp(hora.getTime() - regCola.getBonificacion() * 60 * 1000);
      }

      // Tickets count 1 to 899 here; the number after 899 wraps to 1.
      int numero = regNumera.getNumero() + 1;
      if (numero >= 900) {
        numero = 1;
      }
      regNumera.setNumero(numero);
      // The doubled + is a unary plus on numero. The result reads like "A-12".
      String ticket = colaTicket + '-'  + + numero ;
      // The counter is saved before the candidate is created, so a failed insert still uses up the
      // number.
      tablaColas.update(regNumera);

      RegistroCandidatos regCandidato =
            tablaCandidatos.nuevoCandidatoPresente(msj.getNif(), msj.getNombre(), hora,
                                                   Global.main.getTurno(), ticket, colaReal,
                                                   tablaColas.codigoEstadistico(colaReal), remitente.getCodigo(),
                                                   niu, horaBonificada, usoGestionHuecos, msj.usoDNIe() , " ");

      if (regCandidato == null) {
        throw new Exception("tablaCandidatos.nuevoCandidato devolvió null");
      }
      // Enviar a los gestores el nuevo candidato
      gestores.enviarNuevoCandidato(msj.getNumeroGestor(), regCandidato.registro());
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "ERROR al grabar nuevo candidato\n{0}\n{1}",
                           new Object[] {msj.toString(), exc.getMessage()});
    }
  }

  public void horarecibidaGestor(MensajeGestor msj) {
    System.out.println("Gestor " + msj.toString4());
    return;
  }

  /**
   * Grabar un nuevo candidato en la tabla candidatos como reserva de un hueco, sin estar presente.
   *
   * @param msj
   */
  public void grabarNuevoCandidatoNoPresente(MensajeGestor msj) {
    try {
      // Leer la hora, buscar un hueco disponible y añadir el candidato como reserva.
      String cola = msj.getCola();
      Timestamp hora = msj.getHora();
      Gestor remitente = gestores.buscarGestor(Integer.parseInt(msj.getNumeroGestor()));
      // Reservations always need a free hueco, whatever gestionHuecosActivada says.
      RegistroHuecos regHueco = tablaHuecos.horaCitaDisponible(hora, cola);
      if (regHueco == null) {
        remitente.enviaMensaje(Gestor.MSG_HUECO_OCUPADO, hora.toString(), cola);
        return;
      }
      else {
        // Informar a los gestores de la ocupación del hueco
        gestores.enviarMensaje(Gestor.MSG_OCUPAR_HUECO, regHueco.getCola(), hora.toString(), "1");
      }

      // The turn comes from the hueco, not the current turn, so a reservation can be booked for
      // the other turn.
      String turnoAsignado = regHueco.getTurno();

      RegistroCandidatos regCandidato =
          tablaCandidatos.nuevoCandidatoReserva(msj.getNif(), msj.getNombre(), hora,
                                                   turnoAsignado, cola,
                                                   tablaColas.codigoEstadistico(cola), msj.usoDNIe());

      if (regCandidato == null) {
        throw new Exception("tablaCandidatos.nuevoCandidatoNoPresente devolvió null");
      }
      // Enviar a los gestores el nuevo candidato
      String registroCompleto = regCandidato.registro();
      // All gestores get "0" as sender, and the requester also gets 418 with the same record.
      gestores.enviarNuevoCandidato("0", registroCompleto);
      // Y en exclusiva al que lo pidió.
      remitente.enviaMensaje(Gestor.MSG_NUEVO_CANDIDATO_NOPRESENTE, registroCompleto);

    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "ERROR al grabar nuevo candidato\n{0}\n{1}",
                           new Object[] {msj.toString(), exc.getMessage()});
    }
  }
/**
 * Grabar un nuevo tique en colaCero, codigo estadístico "0", desde el servidor
 *
 * No se genera tique (devuelve null) en los siguientes casos:
 *   No se ha definido Cola (ColaCero)
 *   No hay cola activa para ColaCero
 *   El estado del operador no es libre.
 *   En modo automático sin autoenvío forzado, el operador tiene alguna capacidad activa para ColaCero
 *
 * @param msj
 */
  public RegistroCandidatos grabarNuevoTiqueColaCero(MensajeOperador msj) {
    String ticket;
    RegistroColas regCola;
    try {
      // An empty colaCero means the check at startup failed or modoColaCero is off.
      if (colaCero.equals("")) return null;
      regCola = tablaColas.buscarColaCeroActiva(colaCero);
      if (regCola == null)  {
        throw new Exception("No se ha definido Cola con codigo estadístico CERO");
      }
      Operador operador = operadores.get(msj.getMesa());
      // Only a free operator (state 2) can ask for a cola cero ticket.
      if (operador.getEstado() != 2) return null;
      //==============================================
      if (Global.modoAutomatico) {
        if (!conf.forzarAutoenvio) {
          // In automatic mode an operator already able to serve cola cero would get those tickets
          // anyway, unless forzarAutoenvio is set.
          if (operador.tieneAlgunaCapacidadActiva(colaCero)) return null;
        }
      }
      // Generación de un nuevo registro de candidato (tique de cola CERO)
      String nif      = msj.params[2];
      String nombre   = msj.params[3];
      Timestamp hora  = Fecha.ahora();
      if (regCola.isCitaPrevia()) {
      }
      int numero = regCola.getNumero() + 1;
      // Cola cero numbers run 1 to 999, unlike the 1 to 899 range used elsewhere.
      if (numero > 999) {
        numero = 1;
      }
      regCola.setNumero(numero);
      String cola = regCola.getCola();
      ticket = cola + '-' + numero ;
      tablaColas.update(regCola);

      // The statistical code is "0", and the NIF is also used as NIU. Presence time and calculated
      // time are both the current time.
      RegistroCandidatos regCandidato =tablaCandidatos.nuevoCandidatoPresente(nif,  nombre, hora,
                                                  Global.main.getTurno(), ticket,  cola,
                                                  "0",  operador.getNombre(), nif, hora, false,
                                                  false, operador.centro);

      if (regCandidato == null) {
        throw new Exception("tablaCandidatos.nuevoCandidato devolvió null");
      }
      // Enviar a los gestores el nuevo candidato

      gestores.enviarNuevoCandidato("_", regCandidato.registro());
      return regCandidato;

    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "ERROR al grabar AutoEnvio colaCERO\n{0}", exc.getMessage());
    }
    return null;
  }

  /**
   * Poner en la tabla de candidatos, con estado Pendiente, un candidato que ha dado su ticket, antes de recibirlo
   * Hay que incrementar la cola, si no viene con ella.
   */
  public void grabarModificacionTicketCandidato(MensajeGestor msj) {
    RegistroColas reg;
    try {
      // params[13] is the cola and params[4] the cita time in Timestamp.valueOf format.
      String cola = msj.params[13];
      // La cola se necesita para que el ticket incremente correctamente.
      reg = tablaColas.buscarCola(cola);
      if (reg == null) {
        throw new Exception("Letra Cola no identificada: " + cola);
      }
      int numero = reg.getNumero() + 1;
      // Same 1 to 899 range as grabarNuevoCandidato.
      if (numero >= 900) {
        numero = 1;
      }
      reg.setNumero(numero);

      Timestamp hora = Timestamp.valueOf(msj.params[4]);

      RegCandidato regcan = new RegCandidato(msj);
      regcan.codigoGestor = gestores.buscarCodigoGestor( regcan.numGestor);
      regcan.ticket = cola + '-' + numero;
      tablaColas.update(reg);

      // Without a bonificación, regcan.horaCalculada is left as RegCandidato built it.
      if (reg.getBonificacion() != 0) {
        hora = new Timestamp(hora.getTime() - reg.getBonificacion() * 60 * 1000);
        regcan.horaCalculada = hora;
      }

      RegistroCandidatos regc = tablaCandidatos.cambiaEstado(regcan);
      if (regc != null) {
        gestores.enviarNuevoCandidato(msj.getNumeroGestor(), regc.registro());
      }
      else {
        ServidorMain.log.log(Level.WARNING, "No se encuentra en la tabla de candidatos el registro con Id. {0}",  regcan.Id);
      }

    } catch (Exception exc) {
        ServidorMain.log.log(Level.WARNING, "ERROR al grabar modificacion tique candidato\n{0}\n{1}", new Object[] { msj.toString(), exc.getMessage()});
    }
  }

  /**
   * Enviar al gestor la lista de monitores
   */
  public void enviarMonitores(Gestor gestor) {
    String nombres;
    if (conf.comprobarMonitores) {
      // The necessary monitors are marked again and polled, which can block for up to 10 seconds
      // before the list is sent.
      Global.numMonitoresNecesarios =  monitores.marcarNecesarios();
      marcaMonitoresVivos();
      nombres = monitores.listaNombres();
    }
    else {
      nombres = "MONITORES NO";
    }
    gestor.enviaMensaje(Gestor.MSG_MONITORES_CONECTADOS, nombres);
  }

  public void enviarPuestos(Gestor gestor) {
    gestor.enviarSalas( Global.tablaPuestos.listaSalasAtencion());
    gestor.enviarPuestos( Global.tablaPuestos.listaPuestos());
  }

  /**
   * Poner a un valor (true/false) la variable estática modoAutomático
   *
   * @param modo
   */
  public void cambiaModoAutomatico(String modo) {
    if (modo.equals("true")) {
      // Antes de acceder a AUTOMATICO se comprueba si hay monitores necesarios.
      if (conf.comprobarMonitores) {
        // Automatic mode is refused when monitor checks are on and no necessary monitor is
        // registered, and every client is told it stays manual.
        Global.numMonitoresNecesarios = monitores.marcarNecesarios();
        if (Global.numMonitoresNecesarios == 0) {
          Global.modoAutomatico = false;
          gestores.enviarForzarManual();
          administradores.enviarMensaje(Administrador.MSG_CAMBIO_AUTOMATICO, "Manual|Monitores");
          return;
        }
      }

      Global.modoAutomatico = true;
      administradores.enviarMensaje(Administrador.MSG_CAMBIO_AUTOMATICO, "Automatico");
      gestores.enviarMensaje(110, "Automatico");
      System.out.println(" *** Modo AUTOMÁTICO ***");
    }
    else {
      Global.modoAutomatico = false;
      administradores.enviarMensaje(Administrador.MSG_CAMBIO_AUTOMATICO, "Manual");
      gestores.enviarMensaje(110, "Manual");
      System.out.println(" *** Modo MANUAL ***");
    }
  }

  /**
   * Mensaje del gestor destinado al Administrador
   * @param msj
   */
  public void mensajeDeGestorAAdministrador(MensajeGestor msj) {
    if (msj.params.length == 3) {
        administradores.mensajeDeMesa(msj.params[0], msj.params[1], msj.params[2]);
    }
  }
  
  /**
   * Mensaje del gestor destinado a todos los operadores
   * @param msj
   */
  public void mensajeDeGestorAOperadores(MensajeGestor msj) {
    // Broadcasts from a gestor are sent as "NoRetorno", so operators cannot reply.
    if (msj.params.length == 3) {
        operadores.enviaMensaje(21, "NoRetorno", msj.params[2]);
    }
  }  

  /**
   * Mensaje del gestor destinado a un operador
   * @param msj
   */
  public void mensajeDeGestorAOperador(MensajeGestor msj) {
    if (msj.params.length == 3) {
    	String origen  = msj.params[0];
    	String destino = msj.params[1];
    	String texto   = msj.params[2];
    	Operador op = operadores.get(destino);
    	if (op != null) op.enviaMensaje(21,origen,texto);
    }
  }  


  // --------------------------------------------  Sección Administradores
  public boolean nuevoAdministrador(Administrador adm) throws Exception {
     // The resumen is refreshed before the tables are sent, so the administrator gets current
     // figures.
     resumen.recargarDatos();
     // If the tables fail to send, the administrator is never added to the collection.
     if ( !adm.enviarTablas()) return false;
     administradores.add(adm);
     String estado;
     estado = (Global.modoAutomatico) ? "Automatico" : "Manual";
     adm.enviaMensaje(Administrador.MSG_ENVIO_RESUMEN_RETRASOS, resumen.toString());
     administradores.enviarMensaje(Administrador.MSG_CAMBIO_AUTOMATICO, estado);
     if (tablaHuecos.rangosTieneContenido()){
       adm.enviaMensaje(Administrador.MSG_ENVIO_RANGO_HUECOS, tablaHuecos.getcadenaRangos());
     }
     return true;
  }

  public void desconectarAdministrador(Administrador adm) throws Exception {
    administradores.remove(adm);
    System.out.println("Administrador desconectado");
  }

  /**
   * Las capacidades de un Operador (tabla operadores) se pueden cambiar en tiempo real
   *
   * @param msj
   */
  public void cambiaCapacidades(MensajeAdministrador msj) {
    String codigoOperador = msj.params[0];

    String caps;
    // Missing trailing parameters clear capacidades or suplencias rather than keep the old values.
    if (msj.params.length < 2) caps = "";
    else caps = msj.params[1];

    String supls;
    if (msj.params.length < 3) supls = "";
    else supls = msj.params[2];

    // Cambiar los parámetros en la tabla de operadores.
    tablaOperadores.cambiarCapacidad(codigoOperador, caps, supls);
    // If the operator is not connected, the new capacidades are kept for its next connection;
    // suplencias are not kept.
    if (!operadores.cambiarCapacidad(codigoOperador, caps, supls)) {
      operadoresDesconectados.add(codigoOperador, caps);
    }
    // Enviar el cambio a los administradores
    administradores.enviarMensaje(Administrador.MSG_CAMBIO_CAPACIDAD, codigoOperador, caps, supls);
  }

  /**
   * Se comprueba si ha cambiado el resumen de las colas.
   * Si es así, se envía el nuevo estado a los administradores y monitores.
   */
  public void refrescarAdministradoresYMonitores() {
    resumen.recargarDatos();
    String mensaje = resumen.toString();

    // Si no ha cambiado el estado, ya se envió lo que había. No se repite
    if (!mensaje.equals(ultimoResumen)) {
      try {
        administradores.refrescar(mensaje);
        monitores.refrescar(mensaje);
      } catch (ConcurrentModificationException e)
      { /* Se ignora. */ }
      // ultimoResumen is updated even when a ConcurrentModificationException stopped delivery, so
      // the summary some clients missed is not resent until it changes.
      ultimoResumen = mensaje;
    }
  }

  /**
   * Envía un mensaje escrito por un administrador al operador
   *
   * @param mensaje
   */
  public void mensajeDeAdministradorAOperador(MensajeAdministrador mensaje) {
    if (mensaje.params.length == 3) {
      String origen = mensaje.params[0];
      String destino = mensaje.params[1];
      // Trocear la mesa cuando sean varias, separadas por , y marcar que no retorna
      String[] destinos = Global.split(destino,',');
      if (destinos.length > 1) {
          origen = "NoRetorno";
      }
      
      String texto = mensaje.params[2];
      for (String d : destinos) {
        Operador op = operadores.get(d);
        if (op != null) op.enviaMensaje(20, origen, texto);
      }
    }
  }

  /**
   * Envía un mensaje escrito por un administrador al gestor
   *
   * @param mensaje
   */
  public void mensajeDeAdministradorAGestor(MensajeAdministrador mensaje) {
    if (mensaje.params.length == 3) {
      String origen = mensaje.params[0];
      String texto  = mensaje.params[2];
      gestores.enviarMensajeDeAdministrador(origen,texto);
   }
  }

  /**
   * Envía un mensaje escrito por un administrador a todos los operadores
   *
   * @param mensaje
   */
  public void mensajeDeAdministradorAOperadores(MensajeAdministrador mensaje) {
    if (mensaje.params.length == 3) {
      String texto = mensaje.params[2];
      operadores.enviaMensaje(20, "NoRetorno", texto);
    }
  }

  /**
   * Un administrador se ha conectado. Se guarda el registro
   * @param msg mensaje del administrador que se conecta
   */

  public void logAdministradorConectado(MensajeAdministrador  msg) {
    try {
      if (logConexiones == null) {
          logConexiones = new LogGenerico("logAcciones", "conexiones.log", "Conexiones de Administradores");
          logConexiones.aligerar(12, 6);
      }
      // Each line holds the short date, the time and the administrator's socket address.
      String linea = Fecha.formatoFechaCorta(new Date()) + " " + Fecha.formatoHoraHMS(new Date()) + "  " + msg.handler.getSocket().getInetAddress().toString();
      logConexiones.escribir(linea);
    } catch (Exception e) {
    }
  }
  /**
   * Envía al cliente los datos de nota de un registro.
   * @param tabla
   * @param id
   * @param cli
   */
  public void enviarFicheroDatosTicket(String tabla, String id, Cliente cli) {
    String resu=tablaCandidatos.datosNotaFichero(tabla,id);
    cli.enviaMensaje(Administrador.MSG_DATOS_FICHERO_TICKET,resu);
  }



  // Envío de texto de un ticket.
  public void enviarDatosTicket (String ticket, Cliente cli) {
    RegistroCandidatos[] regs=null;
    try {
       // More than 8 characters is treated as a NIF; anything shorter as a ticket.
       if (ticket.length() > 8) {
         regs= tablaCandidatos.datosPorNif2(ticket);
       }
       else {
         regs=tablaCandidatos.datosPorTicket2(ticket);
       }
       String mensaje="";
       // Several records are joined with "##"; none gives "TIQUE NO ENCONTRADO".
       if (regs.length == 0) {
         mensaje="TIQUE NO ENCONTRADO";
       } else {
         mensaje = regs[0].registro();
         for (int i = 1; i < regs.length; i++) {
           mensaje += "##" + regs[i].registro();
         }
       }
       cli.enviaMensaje(Administrador.MSG_DATOS_TICKET,mensaje);
     } catch (Exception e) {
     }

  }

  public void enviarDatosHistoricosTicket (String  nif, Cliente cli) {
    RegistroCandidatos[] regs=null;
    try {
         regs=tablaCandidatos.datosPorNif2Historico(nif);
       String mensaje="";
       if (regs.length == 0) {
         mensaje="TIQUE NO ENCONTRADO";
       } else {
         mensaje = regs[0].registro();
         for (int i = 1; i < regs.length; i++) {
           mensaje += "##" + regs[i].registro();
         }
       }
       cli.enviaMensaje(Administrador.MSG_DATOS_TICKET,mensaje);
     } catch (Exception e) {
     }

  }


  /**
   * Cambiar el estado de una cola (abrir/cerrar)
   * @param codCola
   * @param cerrada
   * @param texto
   */
  public void cerrarCola(String codCola, String cerrada, String texto) {

    // Only the exact text "si" closes the cola; any other value reopens it.
    RegistroColas reg = tablaColas.cambiarEstado(codCola,cerrada.equals("si"));
    if (reg != null) {

      reg.setTextoCerrada(texto);
      String registro = reg.registro();
      
      // notificar a gestores, administradores y operadores.
      gestores.enviarCambioEstadoCola(codCola, cerrada,texto);
      administradores.enviarMensaje(404,registro);
      operadores.enviaMensaje(404,registro);
      resumen.recargarDatos();
      administradores.refrescar(resumen.toString());
    }
  }

  /**
   * Cambiado el umbral de sustituciones en una Cola
   * 
   * @param codCola
   * @param nuevoValor
   */
  public void modificarUmbralSustitutos(String codCola, String nuevoValor) {

    RegistroColas reg = tablaColas.cambiarUmbralSustituciones(codCola,nuevoValor);
    if (reg != null) {

      String registro = reg.registro();
      
      // notificar a administradores.
      administradores.enviarMensaje(404,registro);
    }
    resumen.calcularSuplencias();
    resumen.recargarDatos();
    administradores.refrescar(resumen.toString());
  }

  /**
   * Dados de alta datos de un nuevo operador desde la interfaz del administrador
   * (tabla operadores)
   *
   * @param  codigo Código del operador
   * @param  nombre del operador
   * @param  centro del operador
   */
  public void altaOperador(String codigo, String nombre, String centro) {

    // A centro shorter than 5 characters is stored as empty.
    if (centro.length() < 5) centro = "";
    RegistroOperadores reg = tablaOperadores.altaOperador(codigo, nombre, centro);
    if (reg != null) {
      // notificar a administradores.
      administradores.enviarMensaje(Administrador.MSG_ENVIO_REGISTRO_OPERADORES,reg.registro());
    }
  }

  /**
   * Solicitud de repetición de envíos (sin implementación).
   */

  public void repetirEnvio(String desde, String hasta) {
  }

  /**
   * Solicitud de repetición de recepción (sin implementación).
   */

  public void repetirRecepcion() {
  }

  /**
   * Envía al cliente el mapa de huecos de una cola y turno.
   *
   * @param params cola y turno
   * @param cli
   */
  public void enviarHuecosAdministrador(String[] params, Cliente cli) {
    String mapa = tablaHuecos.mapaHuecos(params[0], params[1]);
    if (mapa == null) mapa = "sin huecos";
    cli.enviaMensaje(Administrador.MSG_HUECOS_POR_COLA, params[0], params[1], mapa);
  }
  /**
   * Enviar la lista de administradores conectados
   * @param cli
   * @param numeroAdministrador
   */
  public void enviarListaAdministradores(Cliente cli, String numeroAdministrador) {
    String lista = administradores.listaNombres(numeroAdministrador);
    cli.enviaMensaje(Administrador.MSG_ENVIO_LISTA_ADMINISTRADORES,lista);
  }
  /**
   * Enviar un mensaje a administrador o administradores conectados a traves de nombre
   * @param nombre
   * @param valor1
   * @param valor2
   * @param valor3
   */
  public void enviarMensajeAAdministradorPorNombre(String nombre, String valor1, String valor2, String valor3){
    administradores.mensajeParaAdministrador(nombre, valor1, valor2,valor3);
  }
  /**
   * Enviar el fichero de notificaciones por candidatos
   * @param cli
   */
  public void enviarFicheroNotificaciones(Cliente cli) {
    if (logNotificaciones == null)  logNotificaciones = new LogGenerico("logAcciones", "notificaciones.log", "Candidatos con notificaciones");
    cli.enviaMensaje(Administrador.MSG_ENVIO_FICHERO_NOTIFICACIONES,logNotificaciones.leerAString());
  }

  /**
   * Envía al cliente una lista de los presentes (hasta 100).
   * Contenido: secuencia, código cola, ticket, nif, nombre, hora calculada, hora presente
   * 
   * @param cli
   */
   public void enviarFicheroPresentes(Cliente cli) {
   
      int contador = 1;
      // Uses the same one-hour window as manual sending, so this list matches what can be sent by
      // hand.
      tablaPresentes.actualizar( new Timestamp(System.currentTimeMillis() + 3600000L), false);
      tablaPresentes.principio();
      RegistroCandidatos reg;
      StringBuilder p = new StringBuilder();
      while (tablaPresentes.haySiguiente()) {
          reg = (RegistroCandidatos) tablaPresentes.siguiente();
          p.append(" ").append(contador).append("|").append(reg.getCola()).append("|").append(reg.getNumeroTicket()).append("|");
          p.append(reg.getNif()).append("|").append(reg.getNombre()).append("|").append(reg.getHoraCalculada()).append("|").append(reg.getHoraPresente()).append("!#");
          contador++;
          // Stops after 100 entries; each ends with "!#".
          if ( contador > 100)  break;
        }
        cli.enviaMensaje(Administrador.MSG_ENVIO_FICHERO_PRESENTES,p.toString());
   }

  /**
   * Metodo para  crear un rango de control de huecos por cola
   * desde la interfaz de administración.
   *
   * @param params
   */
   public void enviarModificacionRango(String[] params) {
     // si la llamada viene sin nada en los parámetros, se borran los rangos.
     if (params.length == 0) {
        tablaHuecos.borrarRango();
     }
     else {
       tablaHuecos.modificarRangoHuecos(params);
     }
     // enviar los rangos a administrador y gestor.
     administradores.enviarMensaje(Administrador.MSG_ENVIO_RANGO_HUECOS, tablaHuecos.getcadenaRangos());
     gestores.enviarMensaje(Gestor.MSG_RANGO_HUECOS, tablaHuecos.getcadenaRangos());


   }


//------------------------------------------------------------------------------
// --------------------------------------------  Sección Huecos

  /**
   * Generar un hueco, desde la interfaz del operador
   *
   * @param mensaje
   */
  public void generarUnHueco(MensajeOperador mensaje) {
    String cola = mensaje.params[2];
    String turno = mensaje.params[3];
    Timestamp t1 = Timestamp.valueOf(mensaje.params[4]);
    ArrayList<RegistroHuecos> al = tablaHuecos.generarUnHueco(cola,turno,t1);

    // Huecos are sent to gestores before they are stored, and only when some were made.
    if (al.size()>0){
      String mapa = tablaHuecos.mapaHuecos(al);
      //se envia a los gestores
    gestores.enviarHuecos(cola,turno,mapa);
      // se almacenan
      tablaHuecos.incorporarHuecos(al);
    }
  }
  /**
   * Generar, o eliminar, un bloque de huecos
   *
   * @param params
   */
  public void generarHuecos(String[] params) {

     try {
       String cola = params[0];
       String turno = params[1];
       Timestamp t1 = Timestamp.valueOf(params[2]);
       Timestamp t2 = Timestamp.valueOf(params[3]);
       int duracion = Integer.parseInt(params[4]);

       // Un número no positivo indica huecos a ocupar
       int numero = Integer.parseInt(params[5]);

       // The cola is replaced by the one that owns its hueco range.
       cola = tablaHuecos.buscarRangoHuecosPorCola(cola);
       if (numero > 0) {
         ArrayList<RegistroHuecos> al = tablaHuecos.generarHuecos(cola,turno,t1,t2,duracion,numero);
         if (al.size()>0){
           String mapa = tablaHuecos.mapaHuecos(al);
           // se envia a los gestores
           gestores.enviarHuecos(cola,turno,mapa);
 	    // se almacenan
           tablaHuecos.incorporarHuecos(al);
         }
       }
       else {
         ArrayList<String[]> al = tablaHuecos.generarAntiHuecos(cola,turno,t1,t2,duracion,numero);
         // -- iterar:
         for (String[]parametros: al) {
           ocuparHuecos(parametros);
         }
       }

     } catch (Exception exc) {
       exc.printStackTrace();
     }
  }

  /**
   * Created with the object whether or not conf.logOcuparHuecos is set.
   */
  LogGenerico logOcuparHuecos = new LogGenerico( "HuecosOcupados.log","ocupacion de huecos por Administrador");
  /**
   * Ocupar huecos (por cola y horas)
   *
   * @param params
   */
  public void ocuparHuecos(String[] params) {
     try {
       String textoOcupar = tablaHuecos.ocuparHuecos(params[0], params[1],params[2]);
       // se notifica a los gestores la ocupación
       gestores.enviarMensaje(Gestor.MSG_OCUPAR_HUECO, params[0], params[1],params[2]);
       if ( conf.logOcuparHuecos ) {
           logOcuparHuecos.escribir(Fecha.formatoHoraHMS(new Date())+" "+params[0]+ " "+ params[1]+" "+ params[2]);
        // Any result other than "OK" is logged too.
        if ( ! textoOcupar.equalsIgnoreCase("OK")) logOcuparHuecos.escribir(textoOcupar);
      }
    } catch (Exception exc) {
       System.out.println("Error al eliminar huecos");
       System.out.println(exc.toString());
    }
  }
//=====================================================================


  public void pedirHuecoOperador(MensajeOperador mensaje){
    RegistroHuecos regHueco;
    try { 
      if (!conf.gestionHuecosActivada) return;
      regHueco = tablaHuecos.dameCitaDisponible(mensaje.params[2], Global.main.getTurno());

      // params[0] is the mesa, params[1] the operator and params[2] the cola. An unknown mesa
      // makes op null and goes to the catch.
      Operador op = operadores.get(mensaje.params[0]);
      if (regHueco != null) {

        // se notifica a todos los gestores conectados
        gestores.enviarMensaje(Gestor.MSG_OCUPAR_HUECO, regHueco.getCola(),regHueco.getHoraCita().toString(), "1");
        // se envia de el dato al operador
        op.enviaMensaje(29, regHueco.getCola(),Global.main.getTurno(),regHueco.getHoraCita().toString());


        if (conf.logOcuparHuecos){
          logOcuparHuecos.escribir(Fecha.formatoHoraHMS(new Date())+" "+regHueco.getCola()+
            " "+regHueco.getHoraCita().toString()+" "+mensaje.params[0]+" "+mensaje.params[1]);
        }
      }
      else{
        // 30 tells the operator no hueco was found for that cola.
        op.enviaMensaje(30,mensaje.params[2]);

      }

    }catch (Exception exc) {
      exc.printStackTrace();
    }
  }


  public void pedirlistaOperadores(MensajeOperador mensaje){
    try  {
      Operador op = operadores.get(mensaje.params[0]);
      String listaope= operadores.listaOperadorConCapacidad(mensaje.params[2]);
      op.enviaMensaje(31,listaope);
    }catch (Exception exc) {
      exc.printStackTrace();
    }
  }




  // --------------------------------------------  Sección Notas
  public void grabarNota(MensajeOperador mensaje){
    try {
      int id = mensaje.getId();
      int len=mensaje.params.length;
      String texto;
      String argumentos=mensaje.argumentos;
      // RTF text is taken from the raw arguments starting at "{\rtf", because pipes inside it
      // would split params. A match at position 0 is not taken, so the last parameter is used.
      int pos = argumentos.indexOf("{\\rtf");
      if (pos > 0) {
          // encuentra el patron   {\rtf   en el buffer de texto.
          texto = argumentos.substring(pos);
      }
      else {
         texto = mensaje.params[len-1];
      }
      tablaCandidatos.grabarNota(id,texto);
    } catch (Exception exc) {
       exc.printStackTrace();
    }
  }

  // ------------- MODO RECUPERACION
  /**
   * Informa a los administradores del paso a modo recuperación.
   */
  public void notificarModoRecuperacion() {
    String msj = "El sistema está temporalmente desconectado del gestor de Bases de Datos#Contacte con el administrador de su red";

    administradores.mensajeDeMesa("servidor", "0", msj);
  }


  // --------------------------------------------  Sección Monitores
  /**
   * Cuando se conecta un monitor
   * <br>Se envía la tabla de colas, los candidatos en tránsito y el resumen.
   * <br>Envio de tickets pendientes.
   *
   * @param monitor
   * @return true
   * @throws Exception
   */
  public boolean nuevoMonitor(Monitor monitor) throws Exception {
      resumen.recargarDatos();
      String strResumen = resumen.toString();

      // The monitor is added before the initial data, so broadcasts that happen during setup reach
      // it as well.
      monitores.add(monitor);
      // Envio al monitor de la tabla de colas
      enviosMasivos.enviarTablaColas(monitor);
      // Se envían al monitor los registros en transito
      ArrayList<String> enTransito = tablaCandidatos.candidatosEnTransito(tablaColas, operadores);
      // Candidates in transit go first, then the summary, then pending tickets, so the display
      // builds in that order.
      for (String  candidatoEnTransito : enTransito ) {
        monitor.enviaMensaje(Monitor.MSG_EN_TRANSITO, candidatoEnTransito);
      }
      // Finalmente, mandamos el resumen
      monitor.enviaMensaje(Monitor.MSG_ENVIO_RESUMEN_RETRASOS, strResumen);

      monitores.enviarTicketsPendientes(monitor);
      return true;
  }

  /**
   * Cuando se cierra la conexión de un monitor.
   * <br> Permite generar una alarma en ciertas condiciones.
   * @param mo
   * @throws Exception
   */
  public void desconectarMonitor(Monitor mo) throws Exception {

    // Si ya estaba marcado como muerto no hay nada que hacer.
    if (mo.muerto) return;

    // A necessary monitor dropping out in automatic mode forces manual mode.
    if (conf.comprobarMonitores) compruebaSiMonitorEsNecesario(mo);

    System.out.println("Monitor desconectado: " + mo.getIp());
    monitores.remove(mo);
  }

  /**
   * Determina si un Monitor necesario se ha desconectado, y en ese caso, obliga a poner modo MANUAL
   *
   * @param mo Monitor que se desconecta
   */
   void compruebaSiMonitorEsNecesario(Monitor mo) {
    if (mo.necesario ) {
      if (Global.modoAutomatico) {
        gestores.enviarMonitorDesconectado(mo.nombre);
        System.out.println(" *** Desconectado monitor necesario: ");
        System.out.println("  " + mo.nombre + " en " + mo.ipAdd);
        administradores.enviarMensaje(Administrador.MSG_CAMBIO_AUTOMATICO, "Manual|" + mo.nombre);
        cambiaModoAutomatico("false");
      }
    }

  }

  /**
   * Se recibe un mensaje de vida de un monitor
   * <br> Se utiliza [while (monitoresVivos < Global.numMonitoresNecesarios)]
   * @param ip
   */
  void monitorVivo(String ip) {
    monitores.marcarMonitorVivo(ip);
    // Called from the message thread while marcaMonitoresVivos waits on that same thread. The
    // counter is volatile, but the ++ is not atomic.
    monitoresVivos++;
  }

  /**
   * Marca todos los monitores como muertos, les envía un aviso de vida y espera
   * hasta 10 segundos a que respondan los necesarios.
   */
  void marcaMonitoresVivos() {
    // Waits at most about 10 seconds, checking every 100 ms. It returns without reporting whether
    // every monitor answered.
    monitoresVivos = 0;
    monitores.marcarTodosMuertos();
    // Mandar tramas a todos para comprobar si están ahi.
    monitores.enviarAvisoDeVida();

    // Esperar 10 segundos, hasta que todos los monitores necesarios respondan.
    long ahora = System.currentTimeMillis();
    while (monitoresVivos < Global.numMonitoresNecesarios ) {
      long lapso = System.currentTimeMillis();
      if ((lapso - ahora) > 10000) return;
      Global.sleep(100); // 100 ms cada vez.
    }

  }

 int problemasMonitores = 0;
 /**
  * Se comprueba si los monitores necesarios están conectados.
  * Tras varios fallos seguidos se pasa a modo MANUAL.
  *
  * @return true si respondieron todos los monitores necesarios
  */
  boolean compruebaMonitoresConectados() {
    // The necessary count is worked out once, when it is still zero.
    if (Global.numMonitoresNecesarios == 0) Global.numMonitoresNecesarios =  monitores.marcarNecesarios();

    monitoresVivos = 0;
    // Monitors are marked dead only at the start of a run of failures, so answers from an earlier
    // try still count while retrying.
    if (problemasMonitores == 0) monitores.marcarTodosMuertos();

    // Mandar tramas a todos para comprobar si están ahi.
    monitores.enviarAvisoDeVida();

    // Esperar 5 segundos, hasta que todos los monitores necesarios respondan.
    long ahora = System.currentTimeMillis();
    while (monitoresVivos < Global.numMonitoresNecesarios ) {
      long lapso = System.currentTimeMillis();
      // Each try waits about 5 seconds. The third failure in a row, with problemasMonitores above
      // 2, forces manual mode.
      if ((lapso - ahora) > 5000) {
         problemasMonitores++;
         // Permite 2 fallos puntuales antes de forzar modo manual
         if (problemasMonitores > 2) {
           System.out.println(" *** Sin conexión con monitores necesarios: ");
           String muertos = monitores.listarMonitoresMuertos();

           cambiaModoAutomatico("false");
           administradores.enviarMensaje(Administrador.MSG_CAMBIO_AUTOMATICO, "Manual|" + muertos);
           gestores.enviarForzarManual();  // se envía a los gestores
         }

        return false;
      }
      Global.sleep(100); // 100 ms cada vez.
    }
    // A successful check resets the failure count.
    problemasMonitores = 0;
   return true;
  }

  /**
   * Apagar los monitores
   */
  public void apagarMonitores() {
      monitores.apagarMonitores("ENCENDIDO_INMEDIATO");
  }

  /**
   * Reactivar los tiques indicados por el monitor
   *
   * @param msj
   */
  public void reactivarTicketsPorMonitor(MensajeMonitor msj) {
    for (String ticket : msj.params) {
      RegistroCandidatos[] rcs = tablaCandidatos.datosPorTicket(ticket);
      // Takes the last record for the ticket; a ticket with none is skipped.
      if (rcs.length == 0) continue;
      RegistroCandidatos rc = rcs[rcs.length - 1 ];
      tablaCandidatos.resucitar(rc, gestores);

    }
  }

// --------------------------------------------  Sección Comun
  /**
   * Parada cautelar.
   * - Aviso a los administradores
   * - Apagado de los clientes y parada del servidor.
   */

  public void paradaCautelar(String mensaje) {
    System.out.println(mensaje);
    administradores.enviarMensaje(Administrador.MSG_MENSAJE_DEL_SERVIDOR, mensaje);
    // Clients are closed before the server is stopped. Errors from stopServer are ignored.
    apagarClientes();
    try {
      Global.main.servidorQuick.stopServer();
    }
    catch (Exception e) {
       ;
    }
}

  // -------------------------------------------------------------------------------
  // --------------------------------------------  Menú -> Comandos
  public void apagarClientes() {
    operadores.apagarOperadores("silencioso");
    gestores.apagarGestores("x");
    monitores.apagarMonitores("x");
    administradores.apagarAdministradores("x");
  }

/**
 * Cada vez que se recibe un mensaje de un cliente, se le envía un acuse de recibo
 * @param origen
 */
  public void mensajeRecibido(String origen) {
    // autoServicio origins never get an acknowledgement.
    if (origen.startsWith("autoServicio")) return;
    if (origen.startsWith("gestor")) {
      try {
        // The gestor number follows the six characters of "gestor", for example "gestor3" gives 3.
        int numGestor = Integer.parseInt(origen.substring(6));
        Gestor g = gestores.buscarGestor(numGestor);
        if (g != null) g.enviaMensaje(Gestor.MSG_MENSAJE_RECIBIDO, "");

      } catch (Exception exc) {
          ServidorMain.log.log(Level.WARNING, "ERROR en mensajeRecibido de ''gestor'':{0}", exc.getMessage());
      }
    }
    else if (origen.startsWith("administrador")) {
      try {
        // "administrador" is 13 characters long, so "administrador2" gives 2.
        int numAdmin = Integer.parseInt(origen.substring(13));
        Administrador a = administradores.buscarAdministrador(numAdmin);
        if (a != null) a.enviaMensaje(Administrador.MSG_MENSAJE_RECIBIDO, "");

      } catch (Exception exc) {
        ServidorMain.log.log(Level.WARNING, "ERROR en mensajeRecibido de ''administrador'':{0}", exc.getMessage());
      }
    }
    else {
      // Any other origin is taken to be a mesa.
      Operador op = operadores.get(origen);
      if (op != null) op.enviaMensaje(22, "");
    }
  }

// =======================================================================================================
// ---------------------------------------------------  COLAS
/**
 * Mensaje de control (interno del servidor). Genera un 'MensajeInterno' y lo encola.
 * @param txt
 */
  public void autoMensaje(String txt) {
    // Para simular un mensaje del propio servidor y que se procese por el mecanismo normal
    // (cola de mensajes)
    MensajeInterno mensaje = new MensajeInterno(txt, null);
    encola(mensaje);
  }

  /**
   * Mensaje de control (interno del servidor). Genera un 'MensajeInterno' y lo encola.
   * @param codigo
   */
  public void autoMensaje(int codigo) {
    MensajeInterno mensaje = new MensajeInterno(codigo, null);
    encola(mensaje);
  }

  /**
    * Cambio programado al turno de tarde
    */
  public void cambiodeTurnoProgramado() {
    // Only an actual change to afternoon resets counters and reopens colas, and not while in
    // recovery mode.
    if (cambioDeTurno("T"))
    {
      if (!BaseDatos.bd().recuperacionActivada) {
        Global.main.reiniciarContadoresColas();
        getGestor().tablaColas.reabrirColasCerradas();
      }
    }
  }

  /**
    * Cambia los valores de turno actual a nuevoTurno
    * Notifica el cambio a los gestores.
    * @param nuevoTurno
    * @return true si el turno ha cambiado
    */
  public boolean cambioDeTurno(String nuevoTurno) {
     // Setting the same turn again changes nothing and returns false.
     if (Global.main.getTurno().equals(nuevoTurno)) return false;
     Global.main.setTurno(nuevoTurno);
     // The actions table is archived only when the database can be reached.
     if (!BaseDatos.bd().recuperacionActivada) LimpiarTablaAccionesPorTurno();
     gestores.comunicaCambioTurno(nuevoTurno);
     return true;
  }

/**
 * Lista los clientes conectados, el resucitador o las colas.
 *
 */
   public void listar(String cuales) {
     // Verificar si está vacio
     boolean sinParametro = cuales.length()==0;
     if ( sinParametro ) {
       operadores.listar();
       gestores.listar();
       administradores.listar();
       monitores.listar();
       return;
     }

     if (cuales.startsWith("OPER"))      { operadores.listar();      }
     else if (cuales.startsWith("GEST")) { gestores.listar();        }
     else if (cuales.startsWith("ADMI")) { administradores.listar(); }
     else if (cuales.startsWith("MONI")) { monitores.listar();       }
     else if (cuales.startsWith("RESU")) { if (resucitador != null) resucitador.listar();       }
     else if (cuales.startsWith("COLA")) { tablaColas.listar(); }
     else                                { System.out.println("ERROR EN COMANDO."); }
  }

  public void ping(Pinger pinger, String cuales) {
      boolean vale = false;
      // Verificar si está vacio
      boolean sinParametro = cuales.length()==0;

      if (sinParametro || cuales.startsWith("OPER")) { vale |= pinger.nuevoDestino(operadores.iterator(), "Operador "); }
      if (sinParametro || cuales.startsWith("GEST")) { vale |= pinger.nuevoDestino(gestores.iterator(), "Gestor ");     }
      if (sinParametro || cuales.startsWith("ADMI")) { vale |= pinger.nuevoDestino(administradores.iterator(), "Administrador "); }
      if (sinParametro || cuales.startsWith("MONI")) { vale |= pinger.nuevoDestino(monitores.iterator(), "Monitor ");       }

      if ( vale ) pinger.comenzar();
  }

// ================= GESTION DE LA COLA DE MENSAJES ===========================

  /**
   * Añade un mensaje a la cola y avisa al hilo lector
   * @param msg
   */
  public void encola(Mensaje msg) {
    synchronized (colaMensajes) {
      colaMensajes.encola(msg);
      // notifyAll wakes the reader thread, which would otherwise wait up to 200 ms.
      colaMensajes.notifyAll();

    }
  }

  /**
   * Espera a que la cola de mensajes quede vacía (lo necesita la parada controlada).
   */
  public void esperarAColaVacia() {
    // Pending messages are written to a file first. The loop then waits, checking once a second,
    // until the reader thread empties the queue; without that thread it never returns.
    colaMensajes.volcarAFichero("restoMensajes.log");
    int n = 1;
    while (n > 0) {
      synchronized (colaMensajes) {

        n = colaMensajes.size();
      }
      Global.sleep(1000); // Parar 1 segundo
    }
  }


   /**
   *  Hilo que recoge los mensajes de la cola y los procesa
   */
  class ThreadLecturaColaMensajes extends Thread {

    /**
     * Procesa los mensajes controlando los errores que puedan ocurrir.
     */
    @Override
    public void run() {
      Mensaje mensaje = null;
      while (true) {
        try {
          while (true) {
            mensaje = null;
            do {
                synchronized (colaMensajes) {
                     // Only the take from the queue is inside the lock. Processing happens outside
                     // it so other threads can keep adding messages.
                     mensaje = colaMensajes.desencola();
                }
                if (mensaje != null) {
                   Date hora1 = new Date();
                    Date hora2 = hora1;
                    try {
                      mensaje.procesar();

                      // Delays over maxRetrasoMensaje are logged only when not in DEBUG.
                      if (!Configuracion.DEBUG) {
                        hora2 = new Date();
                        long retraso = hora2.getTime() - hora1.getTime();
                        if ( retraso > maxRetrasoMensaje ) {
                          ServidorMain.log.log(Level.WARNING, "RETRASO de {0} mseg. procesando: \n  {1}",
                                               new Object[] { Long.toString(retraso), mensaje.toString3()});
                         }
                      }

                    }
                    catch (NullPointerException nexc) {
                        ServidorMain.log.log(Level.WARNING, "ERROR {0}\nen el proceso del mensaje {1}", new Object [] {nexc.getMessage(), mensaje.toString()} );
                        nexc.printStackTrace();
                    }
                    catch (Exception e) {
                      ServidorMain.log.log(Level.WARNING, "ERROR {0}\nen el proceso del mensaje {1}", new Object [] {e.getMessage(), mensaje.toString()} );
                    }

                    if (Global.main.guardarMensajes) {
                      // De esto no debe salir error, para no interrumpir el proceso.
                      if ((mensaje.codigo != MensajeInterno.MSG_EJECUTA_TIMER_METRONOMO) && (mensaje.codigo != 299) && (mensaje.codigo != MensajeOperador.STAY_ALIVE)) {
                        try {
                          Global.main.logMensajes.escribirRapido(Fecha.formatoHoraHMSm(hora2) + "  " + mensaje.toString3());
                        } catch (Exception e) {
                       }
                      }
                    }
                  }
                  // Esperar nuevos mensajes si la cola está vacía
                  synchronized (colaMensajes) {
                      if (colaMensajes.size() < 1) {
                         // A timed wait, so the thread wakes to check again even if a notify is
                         // missed.
                         colaMensajes.wait(200);
                       }
                  }
           } while (mensaje != null);
          }
        } catch (Exception e) {
          ServidorMain.log.log(Level.SEVERE, "ERROR en la extraccion de mensajes de la cola: {0}", e.getMessage());
        }
      } // while (true)
    } // run

  }

  // =======================================================================================================
  // -------------------------------------------  Cambiar formato presentes ----------------------
  int contarPresentes() {
    Timestamp ahora=null;
    ahora = new Timestamp(System.currentTimeMillis());

    // The first prioridadCitaPrevia assignments sort with cita previa first; after that presentes
    // are sorted by arrival time.
    if ( ejecucionesPrioridad < conf.prioridadCitaPrevia) {
        ordenarConPrioridad = true;
        tablaPresentes.actualizar(ahora, true);
     }
     else {
        tablaPresentes.actualizar(ahora, false);
        ordenarConPrioridad = false;
     }

    // La carga y ordenación de presentes se lleva a cabo en CursorPresentes.
    return tablaPresentes.count();
  }

  /**
   * Informa del número de mensajes pendientes de procesar
   *
   */
  public void informarEstadoCola() {
        System.err.println("Mensajes en cola: " + colaMensajes.size());
  }

  /**
   *  Asigna presentes a mesas libres
   */
  public void compruebaColaPresentes() {
        int numPresentes;
        try {
            numPresentes = contarPresentes();
            // The assignment pass runs only when there is at least one presente and one free
            // operator.
            if ( (numPresentes > 0) && (operadores.cuentaLibres() > 0) ) {
               // Hay algún presente y un operador disponible. Buscar el adecuado.
               enviaPresenteAMesa();
            }

        }
        catch (java.util.ConcurrentModificationException exc) {
            ServidorMain.log.warning("Acceso concurrente a la tabla PRESENTES.");
        }
  }

  /**
   * Pasa los registros de la tabla de acciones del dia al histórico y la vacía, al cambiar de turno.
   *
   */
  public void LimpiarTablaAccionesPorTurno() {
    try {
      String campos="Puesto, Codigo, Turno, TiempoLibre, TiempoOcupado, TiempoDescanso, HoraUltimoMovimiento, FechaConexion, Centro, Citas, CitaMultiple, Estado";
      // Rows are copied to the history table before the live table is emptied, so they are kept
      // there even if a later step fails.
      BaseDatos.bd().MoverTabla("AccionesHoy", "HistoricoAcciones", campos);
      BaseDatos.bd().borrarTabla("AccionesHoy");
      tablaAcciones.borrarTabla();
    } catch (Exception e) {
      ServidorMain.log.severe("ERROR al limpiar tablas por Cambio de turno");
    }
  }

  /**
   * Vuelve a lanzar los candidatos resucitables.
   */
  public void  resucitarCandidatos() {
    if (resucitador == null ) return;
    ArrayList<RegistroCandidatos> lista = resucitador.resucitables();
    if (lista != null) {
      for (RegistroCandidatos rc: lista) {
        if (rc != null) {
          tablaCandidatos.resucitar(rc, gestores);
          Global.msjCondNormal("- Resucitado ", rc.getId() , " ",   rc.getNif(), " ", rc.getNumeroTicket() );
        }
      }
      Global.msjCondNormal("- Quedan ", resucitador.numeroPendientes(), " por resucitar");
    }
  }

  /**
   * Desconecta los operadores sin handler o que llevan más de un minuto sin comunicarse.
   */
  public void apagaOperadoresFantasma() {
    long tiempoSinCom; // es el tiempo que llevamos sin comunicarnos con ese operador
    long ahora = System.currentTimeMillis();

    ArrayList<Operador> borrables = new ArrayList<Operador>(); // contiene los que van a ser desconectados

    for (Operador op: operadores) {
      if (op == null) continue;
      ClientHandler handler = op.getHandler();
      // An operator with no handler is always removed.
      if (handler == null) {
        borrables.add(op);
        continue;
      }
      Date hora = handler.getLastCommunicationTime();
      // With no recorded communication time the operator is never timed out here.
      if (hora == null) continue;
      long ultimaComunicacion = hora.getTime();
      tiempoSinCom = ahora - ultimaComunicacion;
      // More than 60000 ms with no traffic counts as a ghost.
      if (tiempoSinCom > TIMEOUT_FANTASMA) {
        borrables.add(op);
      }
    }

    // Se encola un mensaje interno de desconexión para cada operador fantasma.
    for (Operador borrable: borrables) {
      try {
        // Code 503 is queued so that the disconnection runs on the single message thread and not
        // during this loop.
        MensajeInterno mensaje = new MensajeInterno("503", null);
        Operador op = borrable;
        if (conf.modoVerboso) System.out.println("Apagado operador fantasma: " + op.getNombre() + ", mesa " + op.getPuesto());
        mensaje.clienteTratado = op;
        getGestor().encola(mensaje);

        try {
          // Sent urgently and after the 503 is queued, so a failure here does not stop the
          // disconnection.
          op.enviaMensajeUrgente(80, "Presunta desconexión");
        } catch (Exception exc) {
          ServidorMain.log.log(Level.WARNING, "ERROR en OperadoresFantasmas al enviar mensaje de cierre a {0}", op.toString());
        }

      }
      catch (Exception exc) {
        ServidorMain.log.log(Level.WARNING, "ERROR al borrar Operador Fantasma\n{0}", exc.getMessage());
      }
    }
  }

  /**
  *  Estima los tiempos de espera de los presentes y los envía a los gestores
  */
   public void estimarTiempos() {
        try {
            estimador.estimar(tablaPresentes);
          tablaPresentes.principio();
          RegistroCandidatos reg;
          // Composicion:
          // Id|estimacion·Id|estimacion
          StringBuilder regs = new StringBuilder(20*tablaPresentes.count());
          while (tablaPresentes.haySiguiente()) {
              reg = (RegistroCandidatos) tablaPresentes.siguiente();
              regs.append(reg.getId()).append('|').append(reg.getHoraEstimada()).append('·');
          }
          if (regs.length() > 0) {
            // Removes the trailing "·"; nothing is sent if there are no presentes.
            regs.setLength(regs.length()-1);
            gestores.enviarEstimacionCandidatos(regs.toString());
          }
        }
        catch (Exception exc) {
            ServidorMain.log.log(Level.WARNING, "ERROR en estimación de tiques\n{0}", exc.getMessage());
        }
    }

    /**
     *  Guardar los datos; se delega en TablaCandidatos.
     */
  public void salvarDatos(String path) {
    tablaCandidatos.salvarDatos(path);

  }

  public void despierta() {
    BaseDatos.bd().despertar();
  }
}
