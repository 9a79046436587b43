package servidor.datos;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.datos.base.RegistroCandidatos;
import servidor.datos.base.RegistroColas;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

/**
 * Histórico de todos los candidatos que ya pasaron por el acceso, y que
 * pueden ser resucitados.
 * <P>
 * Una vez colocados en la lista, desaparecen de ella si <ul>
 * <li>Ya pasó su hora de cita y son devueltos como resucitables</li>
 * <li>Son quitados de la lista</li></ul>
 * <P>
 * Los registros resucitables cargados se anotan en un log.
 * 
 */
public class Resucitador {

  /** Lista de todos los candidatos hoy resucitables */
  ArrayList<RegistroCandidatos> lista = new ArrayList<RegistroCandidatos>();

  /** Link a tabla de colas */
  TablaColas colas;
  
  /** Señala si esta en proceso de recarga de turno */
  public boolean enRecarga = false;
  
  /** Log de candidatos resucitables cargados */
  private LogGenerico logResucitables;

  /**
   * Constructor.
   *
   * @param colas Link a tabla de colas activas *
   */
  public Resucitador(TablaColas colas) {
    // The file name comes from Global.main, so it must be initialised before this constructor
    // runs.
    logResucitables=new LogGenerico("logs", Global.main.logResucitables, "Registros resucitables");
    this.colas = colas;
  }

  /**
   * Vacía la lista completa.
   */
  public void vaciar() {
    lista.clear();
  }

  /**
   * Indica si el registro indicado ya está en la lista, mediante su id
   *
   * @param reg
   * @return
   */
  private boolean estaEnLista(RegistroCandidatos reg) {
    for (RegistroCandidatos r : lista) {
      // Compares by id, unlike lista.contains and lista.remove, which use equals.
      if (r.getId() == reg.getId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Indica si el registro indicado es resucitable.
   *
   * @param reg
   * @return
   */
  private boolean esResucitable(RegistroCandidatos reg) {
    try {
      // Si ya fue marcado como resucitable (campo resucitable a true)
      if(reg.resucitable){
        return false;
      }

      // Si ya está en lista de resucitables con otra instancia del mismo id
      if (!lista.contains(reg) && estaEnLista(reg)) {
        return false;
      }
      
      // si no es un candidato de cita previa
      RegistroColas rc=colas.buscarCola(reg.getCola());
      // An unknown queue (null) does not reject; only a known queue without appointments does.
      if(rc !=null && !rc.isCitaPrevia()){        
        return false;
      }

      // si el codigo de gestor comienza por #
      if (reg.getCodigoGestor().startsWith("#")) {
        return false;
      }

      // si su cita de hoy ya pasó
      if (Fecha.ahora().after(reg.getHoraCita())) {
        return false;
      }

      // Si no tiene ticket (por algún error de asignación)
      if (reg.getNumeroTicket().length() < 2) {
        return false;
      }
      
      // según el estado: D es resucitable, y solo S puede serlo
      String estado = reg.getEstado();
      if (estado.equals("D")) {
        return true; 
      }
      if (!estado.equals("S")) {        
        return false; 
      }
      // si la partición duró 6 segundos o más
      long segundos = (reg.getHoraFinalizado().getTime() - reg.getHoraPresente2().getTime()) / 1000;
      if (segundos >= 6L) {        
        return false;
      }
      // si pasaron 4 minutos o más entre la atención y la presentación
      segundos = (reg.getHoraPresente2().getTime() - reg.getHoraAtendido().getTime()) / 1000;
      if (segundos >= 240L) {        
        return false;
      }

      return true;
    } catch (Exception exc) {
      // Any exception, such as a null time, counts as not resucitable and is logged.
      ServidorMain.logException("Error en calculo de resucitables para el tique " + reg.getId(), exc);
      return false;
    }
  }

  public boolean add(RegistroCandidatos reg) {
    return add(reg, true);
  }

  /**
   * Añade el registro a la lista si es resucitable
   *
   * @param reg
   * @return
   */
  public boolean add(RegistroCandidatos reg, boolean log) {
        if(reg ==null){
            return false;
        }
    if (esResucitable(reg)) {
      lista.add(reg);
      reg.resucitable=true;
      if (log) {
        System.out.println(mensajeVisor(true, reg));
        // Anotamos en log
        String lineaLog=Fecha.formatoHoraHMS(new Date()) + '|' + reg.toString();
        logResucitables.escribir(lineaLog);
      }

      return true;
    }
    return false;
  }

  /**
   * Quita al registro de la lista de nuevo
   *
   * @param reg
   */
  public void quitar(RegistroCandidatos reg) {
    // During a shift reload removals are ignored so the list is kept intact.
    if(enRecarga){
      return;
    }
    if (lista.remove(reg)) {
      System.out.println(mensajeVisor(false, reg));
    }
  }

  /**
   * Genera un mensaje visor
   *
   * @param cargado
   * @param reg
   * @return
   */
  public String mensajeVisor(boolean cargado, RegistroCandidatos reg) {
    StringBuilder sb = new StringBuilder();
    if (cargado) {
      sb.append("Cargado en");
    } else {
      sb.append("Eliminado del");
    }
    sb.append(" resucitador ").append(reg.getNif()).append(" ").append(reg.getNumeroTicket());
    sb.append("  (pend. ").append(lista.size()).append(")");
    return sb.toString();
  }

  /**
   * Busca y devuelve los registros cuya hora de cita ya pasó, sacándolos de la lista
   *
   * @return
   */
  public ArrayList<RegistroCandidatos> resucitables() {
    try {
      // Returns null, never an empty list, when reloading, when nothing is due or on error;
      // callers must check for null.
      if (enRecarga || lista.isEmpty()) {
        return null;
      }
      ArrayList<RegistroCandidatos> listaDev = new ArrayList<RegistroCandidatos>();
      Timestamp ahora = Fecha.ahora();
      for (RegistroCandidatos rc : lista) {
        Timestamp primera = rc.getHoraCita();
        if (ahora.after(primera)) {
          
          long segundos = (ahora.getTime() - primera.getTime()) / 1000;
          // The warning appears only in verbose mode and after more than 120 s overdue.
          if (segundos > 120L && Configuracion.getConfiguracion().modoVerboso) {
            System.err.println("Atención: el siguiente registro ha estado mas de 2 minutos pendiente de resucitar: ");
            System.err.println(rc.toStringResu());
          }
          listaDev.add(rc);
        }
      }
      if (listaDev.size() <= 0) {
        return null;
      }

      // Sacamos de la lista de resucitables a los devueltos
      for (RegistroCandidatos rc : listaDev) {
        eliminarDeLista(rc);
      }
      return listaDev;
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Excepcion al obtener lista de resucitables:{0}", exc.getMessage());
      return null;
    }
  }

  private void eliminarDeLista(RegistroCandidatos rc) {
    // remove uses equals; if that finds nothing, the first entry with the same ticket number is
    // removed instead.
    if (lista.remove(rc)) {
      return;
    }

    // Si no lo hemos podido eliminar (algún error por mala consistencia de los datos)
    // tendremos que buscar el candidato con idéntico ticket
    for (RegistroCandidatos rcb : lista) {
      if (rcb.getNumeroTicket().equals(rc.getNumeroTicket())) {
        if (Configuracion.getConfiguracion().modoVerboso) {
          System.err.println("ATENCIÓN: ");
          System.err.println("  En lista de resucitables: " + rcb.getId() + " - " + rcb.getNumeroTicket());
          System.err.println("  Buscado: " + rc.getId() + " - " + rc.getNumeroTicket());
          
        }
        lista.remove(rcb);
        return;
      }
    }
  }

  public int numeroPendientes() {
    return lista.size();
  }

  /**
   * Lista todos los candidatos pendientes de resucitar
   */
  public void listar() {

    ArrayList<String> res = pendientes();

    if (res.isEmpty()) {
      System.out.println(" ** No hay candidatos pendientes de resucitar **");
    } else {
      System.out.println(" ** " + res.size() + " candidatos resucitables: ");
      for (String s : res) {
        System.out.println(s);
      }
    }
  }

  /**
   * Devuelve una lista de todos los candidatos pendientes de resucitar,
   * a través del método toStringResu del registro
   *
   * @return
   */
  private ArrayList<String> pendientes() {
    ArrayList<String> al = new ArrayList<String>();

    for (RegistroCandidatos rc : lista) {
      al.add(rc.toStringResu());
    }

    return al;
  }
 
}
