package servidor.datos;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.clientes.Operador;
import servidor.clientes.Operadores;
import servidor.comunicaciones.GestorColas;
import servidor.datos.base.CursorPresentes;
import servidor.datos.base.MemCursor;
import servidor.datos.base.RegistroCandidatos;
import servidor.datos.base.RegistroColas;

/**
 * Guarda un resumen de las colas
 *
 *
 */
public class ResumenColas {

  /**
   * Datos de cada una de las colas
   */
  HashMap<String, UnaCola> tabla = new HashMap<String, UnaCola>();
  
  /*
   * Datos de las colas desactivadas
   */
  HashMap<String, UnaCola> tablaDesac = new HashMap<String, UnaCola>();

  /**
   * Link a tabla de colas
   */
  TablaColas colas = GestorColas.getGestor().tablaColas;

  /**
   * Link a lista de presentes
   */
  CursorPresentes presentes = new CursorPresentes(GestorColas.getGestor().tablaCandidatos);

  /**
   * Link a tabla de operadores
   */
  Operadores operadores = GestorColas.getGestor().operadores;

  /**
   * Indica si la calculadora es con prioridad
   */
  boolean prioridad = GestorColas.getGestor().ordenarConPrioridad;

  /**
   * Actualiza los datos a partir de las colas y los presentes
   */
  public void recargarDatos() {
    // Recarga las colas
    try {
      // Only tabla is cleared; entries in tablaDesac stay from earlier reloads until replaced by
      // the same code.
      tabla.clear();
      MemCursor cursor = colas.getCursor();
      while (cursor.haySiguiente()) {
        RegistroColas reg = (RegistroColas) cursor.siguiente();
        UnaCola cola = new UnaCola();
        cola.codigo = reg.getCola();
        cola.ticket = reg.getNumero();
        if(reg.isActiva()){
          // Active queues go to tabla, inactive ones to tablaDesac.
          tabla.put(cola.codigo, cola);
        } else {
          tablaDesac.put(cola.codigo, cola);
        }
      }
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Error al releer tabla de colas:\n{0}", exc.getMessage());
      return;
    }

    // Recarga los presentes
    presentes.actualizar2();
    while (presentes.haySiguiente()) {
      RegistroCandidatos reg = (RegistroCandidatos) presentes.siguiente();
      UnaCola cola = tabla.get(reg.getCola());
      if (cola == null) {
          // A present candidate in a deactivated queue copies that queue into tabla so it is
          // counted and serialised; the entry stays in tablaDesac too. One in a queue that is in
          // neither, such as a removed one, is not counted.
          cola=tablaDesac.get(reg.getCola());
          if (cola == null) continue;
          tabla.put(cola.codigo, cola);
      }

      // si el cliente tiene una mesa preferente, no cuenta para el tiempo
      String mesaPreferente = reg.getMesa();
      boolean esperaMesa = false;
      // A mesa made only of blanks counts as no mesa.
      if (mesaPreferente != null && !mesaPreferente.trim().equals("")) {
        esperaMesa = true;
      }

      // Cogemos el tiempo de espera (el 1º en la cola)
      Timestamp t = reg.getHoraCalculada2();
      // An empty retraso means not set yet; the first qualifying candidate in cursor order fixes
      // it, and candidates waiting for a mesa never set it.
      if (!esperaMesa && cola.retraso.equals("") && t != null) { // antes de guardar el campo comprobamos que no esté en espera de mesa
        cola.horaCalculada = t;
        cola.retraso = t.toString();
      }

      // Cogemos la hora calculada mas reciente
      if (reg.getHoraCalculada() != null && reg.getHoraCalculada().after(cola.horaCalculada2)) {
        cola.horaCalculada2 = reg.getHoraCalculada();
      }

      // Cogemos la horaEstimada mas reciente
      if (reg.getHoraEstimada() != null && reg.getHoraEstimada().after(cola.horaEstimada)) {
        cola.horaEstimada = reg.getHoraEstimada();
      }


      cola.presentes++;
    }
  }

  /**
   * Serializa: genera una trama de datos de las colas con el formato:
   * <p> codigo=presentes=retraso=ticket=horaEstimada=horaCalculada2|...
   *
   * @return
   */
  @Override
  public String toString() {
    StringBuilder resultado = new StringBuilder(2048);
    for (UnaCola uc : tabla.values()) {
      resultado.append(uc.toString()).append('|');
    }
    // quitamos el ultimo separador
    if (resultado.length() > 0) {
      // Drops the trailing '|', leaving "" when there are no queues.
      resultado.setLength(resultado.length() - 1);
    }
    return resultado.toString();

  }

   public void dispose(){
       tabla.clear();
       tabla=null;
   }

   /**
    * Serializa los cambios pendientes (para actualizar las llamadas de los operadores)
    * 
    * Por cada cola el texto devuelto es:
    *   cola=pendientes=minutosAtraso|
    *
    * @param op
    * @return
    */
   public String pendientesPorOperador(Operador op) {
       try{
           // Reloads first, so counts reflect the current presentes.
           recargarDatos();
           StringBuilder sb = new StringBuilder();
           long ahora = System.currentTimeMillis() / 1000;
           Operador.DatosCapacidad capacidad;
           for (Iterator<Operador.DatosCapacidad> it = op.iteradorCapacidades(); it.hasNext();) {
               capacidad = it.next();
               String capa = capacidad.nombre;
               UnaCola cola = tabla.get(capa);
               // retraso is "" when only mesa-waiting candidates are present; Timestamp.valueOf
               // then throws, which is caught and the queue skipped.
               if (cola != null && cola.presentes > 0 && cola.retraso != null) {
                   // calculamos los minutos de retraso del 1º en la cola
                   try {
                       Timestamp ts = Timestamp.valueOf(cola.retraso);
                       // Whole minutes since the first in the queue: retraso 10:00:00 and now
                       // 10:07:30 give 7.
                       long lapso=(ahora-ts.getTime()/1000L)/60L;
                       sb.append(cola.codigo).append("=").append(cola.presentes).append("=").append(lapso).append("|");
                   } catch (Exception e) {
                   }
               }
           }
           // null means no queue of the operator has anyone waiting.
           if (sb.length() <= 0) {
               return null;
           }
           return sb.toString();

       }
       catch (Exception  exc) {
           ServidorMain.logException("Eror en pendientesPorOperador",exc);
           return null;
       }
   }

   /**
    * Obtiene la tramas de las colas de suplencia disponibles para los operadores
    * @param op
    * @return
    */
   public String  suplenciasPorOperador(Operador op){
       try{
           StringBuilder sb=new StringBuilder();
           long ahora = System.currentTimeMillis() / 1000;
           
           for(Iterator<String> it=op.iteradorSuplencias();it.hasNext();){
               String colaSup=it.next();
               if(colaSup.trim().equals("")){
                   continue;
               }
               UnaCola cola=tabla.get(colaSup);
               RegistroColas cola2=colas.buscarCola(colaSup);
               // Depends on necesitaSuplentes set by calcularSuplencias and on tabla from the last
               // recargarDatos; this method does not reload.
               if (cola2!=null && cola2.necesitaSuplentes && cola != null && cola.presentes>0 && cola.retraso!=null) {
                   // calculamos los minutos de retraso del 1º en la cola
                   try{
                       Timestamp ts=Timestamp.valueOf(cola.retraso);
                       long lapso=(ahora-ts.getTime()/1000L)/60;
                       sb.append(cola.codigo).append("=").append(cola.presentes).append("=").append(lapso).append("|");
                   } catch(Exception e){
                   }
               }
           }
           if(sb.length()<=0)
               return null;
           return sb.toString();
       }
       catch (Exception exc) {
           ServidorMain.logException("Eror en suplenciasPorOperador", exc);
           return null;
       }

   }


   /**
    * Actualiza las marcas de necesitado Suplentes en cada cola. Se comprueba el mínimo de operadores para cada cola
    */
   public void calcularSuplencias(){
       int cont;
       MemCursor cursor = colas.getCursor();
       while (cursor.haySiguiente()) {
           RegistroColas reg = (RegistroColas) cursor.siguiente();
           cont=operadores.contarOperadoresAptos(reg.getCola());
           // Marked when apt operators are below the threshold: threshold 2 with 1 apt operator
           // gives true.
           reg.necesitaSuplentes = cont<reg.getUmbralSuplencia();

       }
       
   }
   
   /**
    * Datos de resumen de una cola *
    */
   class UnaCola {

    /** Código de la cola */
    String codigo = "";
    /** Número de presentes en la cola */
    int presentes = 0;
    /** Momento del 1º en la cola */
    String retraso = "";

    int ticket = 0;
    /** Hora estimada (la mas alta) */
    Timestamp horaEstimada = new Timestamp(0);
    /** Hora calculada del 1º en la cola */
    Timestamp horaCalculada;
    /** 2ª Hora calculada (la mas alta) */
    Timestamp horaCalculada2 = new Timestamp(0);

    @Override
    public String toString() {
      // Field order must match the trama described on ResumenColas.toString.
      return codigo + "=" + presentes + "=" + retraso + "=" + ticket + "=" + horaEstimada + "=" + horaCalculada2;
    }

  }
   
}
