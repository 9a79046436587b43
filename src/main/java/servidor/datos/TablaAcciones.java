package servidor.datos;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.clientes.Operador;
import servidor.comunicaciones.MensajeOperador;
import servidor.datos.base.MemTablaAcciones;
import servidor.datos.base.RegistroAcciones;
import servidor.datos.base.RegistroOperadores;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

/**
 * Tabla de eventos del operador
 *
 * 
 */
public class TablaAcciones extends MemTablaAcciones {

  public TablaOperadores tablaOperadores;

  public RegistroAcciones buscar(Operador op){
    return buscar(op.getPuesto(),op.getNombre());
  }
  
  /**
   * Busca un operador por puesto y nombre
   * 
   * @param puesto
   * @param nombre
   * @return
   */
  public RegistroAcciones buscar(String puesto, String nombre) {
     for (int i = 0; i < filas.size(); i++) {
      RegistroAcciones reg = registro(i);
      // The desk must match exactly; the operator name ignores case.
      if (reg.getPuesto().equals(puesto) && reg.getCodigo().equalsIgnoreCase(nombre)) {
        return reg;
      }
    }
    return null;
  }

  /**
   * Funcion para la primera conexion de un operador a un puesto.
   * Si el operador existe actualiza sus datos, en caso contrario crea 
   * una nueva entrada para el operador-puesto con el turno actual.
   * <p>
   * The state and other data of the operator is updated
   * 
   * @param puesto
   * @param nombre
   * @param centro
   * @return El registro de la acción
   */
  public RegistroAcciones primeraConexion(String puesto, String nombre, String centro) {
    String turno=Global.main.getTurno();
    RegistroAcciones reg=null;
    try {
      Timestamp ahora = Fecha.ahora();
      boolean insertar = false;
      // Shift and connection time are set only on a new record; an existing record keeps its
      // original ones.
      if((reg = buscar(puesto, nombre))==null) {
        insertar = true;
        reg = (RegistroAcciones) nuevoRegistro();
        reg.setPuesto(puesto);
        reg.setCodigo(nombre);
        reg.setTurno(turno);
        reg.setFechaConexion(ahora);
      }
      reg.setHoraUltimoMovimiento(ahora);
      reg.setEstado("1");
      // A single space as centre means unset and is replaced by the configured centre code.
      if (centro.equals(" ")) {
        centro = Configuracion.getConfiguracion().codigoCentro;
      }
      reg.setCentro(centro);
      if (insertar) {
        insert(reg);
      } else {
        update(reg);
      }
    } catch (Exception exc) {
      // On failure the record may be returned without having been stored, or null.
      ServidorMain.log.log(Level.WARNING, "{0} : {1}-{2};{3};{4}", new Object[]{exc.getMessage(), puesto, nombre, turno, centro});
    }
    return reg;
  }

  
  /**
   * Cambia el estado de una pareja puesto-operador.
   *
   * @param msg Mensaje del Operador
   * @param estado del Operador
   * @return
   * @throws java.lang.Exception fallo 
   */
  public RegistroAcciones cambiaEstado(MensajeOperador msg, int estado) throws Exception {
    int codigo = msg.getCodigo();
    String puesto = msg.getMesa();
    String operador = msg.getOperador();
    int segundos = msg.getIntParam(3);

    RegistroAcciones reg = null;
    if((reg = buscar(puesto, operador))==null) {
        // Creates the desk-operator pair on first use, then searches again to get the stored
        // record.
        RegistroOperadores op = tablaOperadores.buscarCodigo(operador);
        primeraConexion(puesto, operador, op.getCentro());
        if((reg = buscar(puesto, operador))==null) {
            throw new Exception("Operador no encontrado y no añadido: " + puesto + "/" + operador);
        }
    }

    // Code 3 adds busy time; 4, 14 and 15 add busy time and appointments; 7 adds rest time; any
    // other code adds free time.
    switch (codigo) {
      case MensajeOperador.ESTADO_INICIO:
        reg.setTiempoOcupado(reg.getTiempoOcupado()+segundos);
        break;
      case MensajeOperador.ESTADO_TRABAJO_A_LIBRE:
      case MensajeOperador.ESTADO_TRABAJO_A_DESCANSO:
      case MensajeOperador.ESTADO_TRABAJO_A_TRABAJO:
        reg.setTiempoOcupado(reg.getTiempoOcupado()+segundos);
        reg.setCitas(reg.getCitas()+msg.getNumCitas());
        break;
      case MensajeOperador.ESTADO_DESCANSO_A_LIBRE:
        reg.setTiempoDescanso(reg.getTiempoDescanso() + segundos);
        break;
      default:
        reg.setTiempoLibre(reg.getTiempoLibre() + segundos);
        break;
    }
    // actualiza el estado, con el tiempo.
    reg.setEstado(String.valueOf(estado));
    reg.setHoraUltimoMovimiento(Fecha.ahora());
    update(reg);
    return reg;
  }

  /**
   * Cambia el estado de un operador
   *
   * @param puesto
   * @param operador
   * @param numeroCitas citas asignadas
   * @param estado
   * @param cola Parámetro solo para estado=3
   * @return
   * @throws java.sql.SQLException fallo
   */
  public RegistroAcciones cambiaEstado(String puesto, String operador, int numeroCitas, int estado, String cola) throws SQLException {
    RegistroAcciones reg;
    if((reg = buscar(puesto, operador))==null) {
        RegistroOperadores op = tablaOperadores.buscarCodigo(operador);
        primeraConexion(puesto, operador, op.getCentro());
        if((reg = buscar(puesto, operador))==null) {
            throw new SQLException("Operador no encontrado y no añadido: " + puesto + "/" + operador);
        }
    }
    reg.setEstado(String.valueOf(estado));
    reg.setHoraUltimoMovimiento(Fecha.ahora());
    // Pone el campo multiple en el estado 3
    if (estado == 3) {
      reg.setCitaMultiple(numeroCitas);
      reg.setCola(cola); // introducimos la cola de partición 
    }
    update(reg);
    return reg;
  }

  /**
   * Pone todos los operadores a estado CERO y recarga la tabla.
   */
  public void ponerTodosACero() {
    try {
      BaseDatos.bd().SQL("UPDATE AccionesHoy SET estado='0'");
      // The database is updated first and then reloaded, so memory matches the table.
      recargar();
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "ERROR al poner estado a CERO en Tabla AccionesHoy:\n{0}",exc.getMessage());
    }
  }
  /**
   * Busca el mayor numero de mesa 
   */
  public int mayorNumeroMesa() {
    int valor = 0;
    for (int i = 0; i < filas.size(); i++) {
      // Calcula cual es el numero mas alto de ventanilla.
      RegistroAcciones reg = registro(i);
      // Every desk must be numeric text or NumberFormatException is thrown; an empty table gives
      // 0.
      int actual = Integer.parseInt(reg.getPuesto());
      if (actual > valor) {
        valor = actual;
      }
    }
    return valor;
  }


}
