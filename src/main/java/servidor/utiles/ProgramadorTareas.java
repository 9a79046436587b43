package servidor.utiles;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import servidor.Configuracion;
import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeInterno;
import servidor.datos.BaseDatos;

/**
 * Programador de tareas. Se activan al ir llegando a su hora.
 * @see Tarea
 */
public class ProgramadorTareas {

    /**
     * Pending tasks, kept sorted by hora ascending so the earliest task comes first; add re-sorts
     * after every insertion.
     */
    protected ArrayList<Tarea> listaTareas;
    ExecutorService ejecutor;
    protected ArrayList<Tarea> listaTareasEnEjecucion;

    /**
     * Set while a pending-task pass walks listaTareas; add waits on it so the list is not changed
     * under the iterator.
     */
    volatile boolean ejecutando = false;

    public ProgramadorTareas() {
        listaTareas = new ArrayList<>();
        listaTareasEnEjecucion = new ArrayList<>();
        // A single thread runs parallel tasks, so two parallel tasks never overlap; a second one
        // waits until the first ends.
        ejecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Agrega la tarea en orden
     * @param t
     */
    public void add(Tarea t) {
        // Polls every second until the current pass ends, which blocks the caller for as long as a
        // synchronous task runs.
        while(ejecutando) {
            Global.sleep(1000);
        }
        listaTareas.add(t);
        Collections.sort(listaTareas);
    }

    public boolean hayTareasEnEjecucion(){
        for(Tarea t:listaTareasEnEjecucion)
            if(!t.future.isDone())
                return true;
        return false;
    }
    public void mostrarTareasEnEjecucion(){
        for(Tarea t:listaTareasEnEjecucion) {
            Date hora = t.horaInicio;
            if(!t.future.isDone()) {
                // horaInicio still equal to Fecha.DateNulo means run() has not started, so the
                // task is shown as pending in the queue.
                String txt = String.format("    %1$-15s(%2$s)",t.nombre,(hora.equals(Fecha.DateNulo)?"pendiente":"en ejecuc."));
                System.out.println(txt);
           }
        }
    }
    /**
     * Returns only a task that is still unfinished; finished tasks stay in listaTareasEnEjecucion
     * but are skipped.
     */
    public Tarea IsTareaEnEjecucion(String nombre){
        for(Tarea t:listaTareasEnEjecucion)
            if(t.nombre.equals(nombre) && !t.future.isDone())
                return t;
        return null;
    }
    /**
     * Ejecuta las tareas pendientes
     */
    public void ejecutarTareasPendientes() {
        ejecutando = true;
        try {
            Date ahora = new Date();
            if (listaTareas.size() > 0) {
                ListIterator<Tarea> iter = listaTareas.listIterator();
                Tarea reg = null;
                while (iter.hasNext()) {
                    reg = iter.next();
                    // A task is due once its hora is strictly before now; a due task is removed
                    // before it runs, so it runs at most once per pass.
                    if (reg.hora.before(ahora)) {
                        iter.remove();
                        if(reg.ejecucionEnParalelo){
                            // Parallel tasks keep their Future so later calls can check isDone or
                            // cancel them through matarTarea.
                            reg.future = ejecutor.submit(reg);
                            listaTareasEnEjecucion.add(reg);
                        }else
                            // a task that fails does not keep the other due tasks from running
                            try {
                                reg.run();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                    }
                }
            }

        } catch (Exception e) {
        }
        ejecutando = false;
    }

    /**
     * Ejecuta tareas pendientes obligatorias. Previa confirmación del usuario.
     */
    public void ejecutarTareasPendientesObligatorias() {
        ejecutando = true;
        try {
            if (listaTareas.size() > 0) {
                ListIterator<Tarea> iter = listaTareas.listIterator();
                while (iter.hasNext()) {
                    Tarea reg = iter.next();
                    if (reg.obligatorio) {
                        iter.remove();
                        Toolkit.getDefaultToolkit().beep();
                        int respuesta = JOptionPane.showConfirmDialog(null, "¿ Ejecutar esta tarea pendiente ?\n" +
                                reg.codigo + " " +
                                reg.parametros, "TAREAS PROGRAMADAS", JOptionPane.YES_NO_OPTION);
                        if (respuesta == JOptionPane.YES_OPTION) {
                            if(reg.ejecucionEnParalelo){
                                reg.future = ejecutor.submit(reg);
                                listaTareasEnEjecucion.add(reg);
                            }else
                                reg.run();
                        }
                    }
                }
            }
        } finally {
            ejecutando = false;
        }
    }

    /**
     * Crea una tarea para ejecutar un script en cierto momento.
     */
    public void crearTareaScriptUsuario(Date hora, String path, String[] params) {
        add(new TareaScriptUsuario(path, params, hora));
    }

    /**
     * Crea tarea para el cierre del día. En hora generada al azar.
     */
    public void crearTareaCierre() {
        long semilla = 0;
        try {
            // codigoCentro is mixed into the seed so that different centres get different close
            // times; a non-numeric value leaves the seed at 0.
            semilla = Long.parseLong(Configuracion.getConfiguracion().codigoCentro);
        } catch (Exception e) {
        }
        semilla += System.currentTimeMillis();
        Random random = new Random(semilla);
        // Picks 1 to 5 minutes and 0 to 59 seconds past hour 24, for example "24:3:17". Spreading
        // the time this way keeps centres from closing at the same moment.
        int minutos = 1 + random.nextInt(5); //minutos
        int segundos = random.nextInt(60); //segundos

        String strHora = "24:" + minutos + ":" + segundos;
        add(new TareaCierreDia(Fecha.convertirHora(strHora)));
    }

    /**
     * Programa el cierre del día inmediatamente.
     * En este caso, en 30 segundos a contar desde la llamada.
     */
    public void crearTareaCierreYa() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.SECOND, 30);
        add(new TareaCierreDia(gc.getTime()));
    }

    /**
     * Crea tarea para el cambio de turnos
     */
    public void crearTareaTurno(Date hora) {
        add(new TareaTurno(hora));
    }

    /**
     * Crea tarea para BACKUP de la base de datos
     * @param strHora
     */
    public void crearTareaBackup(String strHora) {
        // Refuses to queue a backup while an earlier one is still unfinished; a backup that is
        // only pending is not checked.
        Tarea t = IsTareaEnEjecucion("BackupBD");
        if(t!=null){
            System.err.println("Hay una tarea de BACKUP en curso. NO se iniciará de nuevo");
            System.err.println("Compruebe la configuracion del servidor");
            return;
        }
        add(new TareaBackup(Fecha.convertirHora(strHora)));
    }

    /**
     * Crea tarea para generar las citas
     * @param hora
     */
    public void crearTareaGenerarCitas(Date hora) {
        // Moves the caller's Date itself by 500 ms, so the caller's object changes too. The offset
        // places this task after one with the same base time.
        hora.setTime(hora.getTime()+500);
        add(new TareaGenerarCitas(hora));
    }
    public void crearTareaLiberarMemoria(Date hora) {
        hora.setTime(hora.getTime()+500);
        add(new TareaLiberarMemoria(hora));
    }
    /**
     * Crea tarea para recargar las tablas y actualizar datos guardados en memoria
     * @param hora 
     */
    public void crearTareaReleer(Date hora) {
        // Offset of 1000 ms, so this task sorts after tasks created with the same base time and
        // the 500 ms offset.
        hora.setTime(hora.getTime()+1000);
        add(new TareaReleer(hora));
    }
    /**
     * Crea una tarea de prueba para pruebas de concurrencia
     */
    public void crearTareaTest() {
        Tarea t = IsTareaEnEjecucion("prueba");
        if(t!=null) {
            System.out.println("Tarea Test ejecutandose " + t.transcurrido().toString());
            // Cancels the running test before queuing a new one, so the single executor thread is
            // not left blocked behind it.
            t.matarTarea();
        }
        add(new TareaTest(new Date(),"prueba"));
    }
    /**
     * Lista las tareas pendientes
     */
    public List<String> listarTareasPendientes(){
        ArrayList<String> lista = new ArrayList<>();
        int n = listaTareas.size();
        for(int i=0;i<n;i++){
            Tarea r = listaTareas.get(i);
            String resu = r.codigo + " - " + r.hora + " - Params: " + r.parametros;
            lista.add(resu);
        }
        return lista;
    }

    /**
     * Clase base común a las tareas implementadas
     */
    protected class Tarea implements Comparable<Tarea>,Runnable {

        public String nombre="TareaProgramada";
        public boolean ejecucionEnParalelo=false;
        public String codigo;
        public String parametros;
        public Date hora;
        /**
         * Fecha.DateNulo means the task has not started yet; run() replaces it with the start time.
         */
        public Date horaInicio=Fecha.DateNulo;
        public boolean obligatorio;
        protected boolean emitirMensajeAlFinal = true;
        protected Future future = null;

        public Tarea(String cod, String params, Date hora, boolean obli) {
            codigo = cod;
            parametros = params;
            this.hora = hora;
            obligatorio = obli;
        }

        /**
         * Orders by hora only; tasks with the same hora keep their insertion order, since
         * Collections.sort is stable.
         */
        public int compareTo(Tarea t) {
            return hora.compareTo(t.hora);
        }

        public void run() {
            horaInicio = new Date();
            // The message is sent only when procesoTarea reports success and the subclass has not
            // turned it off.
            if (procesoTarea() && emitirMensajeAlFinal) {
                Global.mensajeDep("Ejecutado " + codigo + " " + parametros);
            }
        }
        
        /**
         * Método a redefinir en subclases cuando haya un comportamiento especial a ejecutar.
         * Este método se llama automaticamente desde run.
         * @return 
         */
        public boolean procesoTarea() {
            // The base task does nothing and reports failure, so no completion message is emitted.
            return false;
        }
        
        public void matarTarea(){
            if(future!=null)
                future.cancel(true);
        }
        public TimeSpan transcurrido(){
            return new TimeSpan(horaInicio, new Date());
        }
    }

    /**
     * Define una tarea para ejecución de un script en cierto momento.
     */
    public class TareaScriptUsuario extends Tarea {

        /**
         * What the script receives. parametros, which messages, listings and dialogs show, keeps
         * the token passwordSql in place of the password.
         */
        String argumentos = "";

        public TareaScriptUsuario(String path, String[] params, Date fec) {
            super(path, "", fec, false);
            String parametro = "";
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // The token serverSql is replaced inside the caller's array, so the caller's
                    // params change too.
                    if (params[i].equalsIgnoreCase("serverSql")) {
                        params[i] = BaseDatos.bd().nombreServidorSqlParaScript();
                    }
                    parametro = parametro + params[i] + " ";
                    argumentos = argumentos + (params[i].equalsIgnoreCase("passwordSql") ? Global.passwordServidorSql : params[i]) + " ";
                }
            } else {
                // With no params, the script receives the SQL server name and password by default.
                parametro = BaseDatos.bd().nombreServidorSqlParaScript() + " ";
                argumentos = parametro + Global.passwordServidorSql;
                parametro = parametro + "passwordSql";
            }
            parametros = parametro;
        }

        public boolean procesoTarea() {
            Process proceso = null;
            try {
                File f = new File(codigo);
                if (!f.exists()) {
                    return false;
                }
                if (codigo.endsWith(".vbs") || codigo.endsWith(".wsf")) {
                    // .vbs and .wsf scripts are launched through cscript. codigo is overwritten
                    // here, so later messages show the full command.
                    codigo = "cscript \"" + codigo + "\"";
                }

                // The command line is split on whitespace, so a path or argument containing spaces
                // is broken into separate tokens. The script's output is not read: it is discarded,
                // so that a full pipe never stops the script.
                proceso = new ProcessBuilder((codigo + " " + argumentos).trim().split("\\s+"))
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                proceso.getOutputStream().close();
                int resultado = proceso.waitFor();
                System.out.println(f.getName() + " devolvió: " + resultado);
            } catch (InterruptedException interruptedExc) {
                System.err.println("(procesoTarea) " + interruptedExc.getMessage());
                return false;
            } catch (Exception exc) {
                exc.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Define una tarea de cambio de turno con fecha prevista.
     */
    public class TareaTurno extends Tarea {

        public TareaTurno(Date hora) {
            super("Cambio de turno", "", hora, false);
            nombre = "CambioTurno";
        }

        public boolean procesoTarea() {
            GestorColas.getGestor().cambiodeTurnoProgramado();
            return true;
        }
    }

    /**
     * Define una tarea para la generación de citas
     */
    public class TareaGenerarCitas extends Tarea {

        public TareaGenerarCitas(Date hora) {
            super("Generacion local de citas", "", hora, false);
            nombre = "GenCitas";
        }

        public boolean procesoTarea() {
            BaseDatos.bd().generarCitas();
            return true;
        }
    }
    
    public class TareaLiberarMemoria extends Tarea {

        public TareaLiberarMemoria(Date hora) {
            super("Liberar memoria", "", hora, false);
            nombre = "LibMemoria";
        }

        public boolean procesoTarea() {
            BaseDatos.bd().ajustarMemoria();
            return true;
        }
    }
    /**
     * Define una tarea para el cierre del día
     */
    public class TareaCierreDia extends Tarea {

        public TareaCierreDia(Date hora) {
            super("Cierre de dia", "", hora, false);
            nombre = "TareaCierreDia";
        }

        public boolean procesoTarea() {
            Global.main.cierreYApertura();
            return true;
        }
    }

    /**
     * Define una tarea para hacer el BACKUP de la base de datos
     */
    public class TareaBackup extends Tarea {

        public Process procesoBackup=null;
        public TareaBackup(Date hora) {
            super("Backup de BDatos", "", hora, false);
            nombre = "BackupBD";
            ejecucionEnParalelo=true;
        }
        @Override
        public boolean procesoTarea(){
            AtomicReference<Process> ref = new AtomicReference<>();
            boolean ret = BaseDatos.bd().backup(ref);
            // Keeps the backup process so that matarTarea can destroy it; the Future cancel alone
            // would not stop the external process.
            procesoBackup = ref.get();
            return ret;
        }
        @Override
        public void matarTarea(){
            if(procesoBackup!=null){
                procesoBackup.destroy();
            }
            super.matarTarea();
        }
    }

    /**
     * Define una tarea de actualización de datos a partir de las tablas en el servidor
     */
    public class TareaReleer extends Tarea {

        public TareaReleer(Date hora) {
            super("Recarga de tablas", "", hora, false);
            nombre = "Releer";
        }

        public boolean procesoTarea() {
            GestorColas.getGestor().autoMensaje(MensajeInterno.MSG_REFRESCA_TABLAS);
            return true;
        }
    }
    /**
     * Define una tarea de test para comprobar el comportamiento de los distintos hilos
     */
    public class TareaTest extends Tarea {

        public TareaTest(Date hora,String nombre) {
            super("Test ProgramadorTareas", "", hora, false);
            ejecucionEnParalelo=true;
            this.nombre=nombre;
        }

        public boolean procesoTarea() {
            System.out.println(nombre + "-> "+new Date().toString());
            // Sleeps for 5 minutes to hold the single executor thread, which lets tests check
            // concurrency and cancellation.
            Global.sleep(300*1000);
            return true;
        }
        @Override
        public void matarTarea(){
            System.out.println("Se interrumpió "+nombre);
            super.matarTarea();
        }
    }
}
