package servidor;

import java.util.Calendar;

import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeInterno;
import servidor.utiles.Global;
import servidor.utiles.PerfTimer;

/**
 * Drives the server's periodic work: a PerfTimer posts message 507 at each lap, and tickMetronomo
 * spaces out the slower tasks by counting laps.
 */
public class Metronomo {
    private PerfTimer timerPrincipal;
    private int lapsoPrincipal = 10000;

    private int vueltasParaRecogerLaBasura;
    private int vueltasParaBasura;

    private int vueltasParaRealizarTareas;
    private int vueltasParaTareas;

    private int vueltasParaEstimarRetrasos;
    private int vueltasParaEstimar;

    private GestorColas gestor;
    private Configuracion conf;


    private int vueltasParaTareaDespertar;
    private int vueltasParaDespertar;

    /**
     * The lap is never under 5 s. With 10 s the counts are: tasks 10/10 = 1, delay estimate 120/10
     * = 12, wake-up 260/10 = 26, garbage 600/10 = 60.
     */
    public void setLapsoTimerPrincipal(int segundos) {
        if (segundos < 5) segundos = 5;
        lapsoPrincipal = 1000 * segundos;
        vueltasParaRecogerLaBasura = 10 * 60 / segundos;
        // Integer division: with laps over 10 s this gives 0, so the tasks run at every tick.
        vueltasParaRealizarTareas =  10 / segundos;
        vueltasParaEstimarRetrasos = 2 * 60 / segundos;
        vueltasParaTareaDespertar = 260/segundos;
    }

    public void arrancarTimerPrincipal() {
        gestor = GestorColas.getGestor();
        conf = Configuracion.getConfiguracion();

        vueltasParaBasura=0;
        // Starting at the limit makes the pending tasks run at the first tick.
        vueltasParaTareas = vueltasParaRealizarTareas;
        vueltasParaEstimar=0;
        // 60 is above the wake-up limit whenever the lap is 5 s or more, so the SQL memory check
        // runs at the first tick.
        vueltasParaDespertar=60;
        arrancarReloj();
    }

    void arrancarReloj() {
        // The timer does not call tickMetronomo directly; it queues message 507 to the queue
        // manager.
        timerPrincipal = new PerfTimer(lapsoPrincipal, () -> gestor.autoMensaje(MensajeInterno.MSG_EJECUTA_TIMER_METRONOMO));
        timerPrincipal.start();
    }

    /**
     * Throws NullPointerException if arrancarTimerPrincipal was never called.
     */
    public void pararTimerPrincipal() {
        timerPrincipal.stop();
    }

    /** Evento tick de reloj. Se llama en cada timerPrincipal.
     *
     * Si se ejecuta en modo automático mueve colas
     * Si tiene habilitado el apagado de clientes lo apaga
     * Refresca el estado de los administradores y monitores
     * Si tiene habilitado EstimarRetrasos avisa al gestor para que revise los retrasos
     */
    public void tickMetronomo() {
        try {
            if (Global.modoAutomatico) {
                gestor.compruebaColaPresentes();
            }
            if (conf.apagarOperadoresFantasma) {
                gestor.apagaOperadoresFantasma();
            }

            gestor.refrescarAdministradoresYMonitores();

            // Pre-increment with '>' means one run every limit+1 ticks: with 10 s laps the tasks
            // run every 20 s.
            if (++vueltasParaTareas > vueltasParaRealizarTareas) {
                vueltasParaTareas = 0;
                Global.main.listaHoy.ejecutarTareasPendientes();
            }

            if (++vueltasParaEstimar > vueltasParaEstimarRetrasos) {
                vueltasParaEstimar = 0;
                if (conf.estimarRetrasos) gestor.estimarTiempos();
                // Vuelca las novedades de la pseudoconsola al fichero de errores
                // cada vez que se estiman tiempos.
                Global.main.consola.guardarPendiente(Global.main.logConsola);
            }
            
            // Ajuste de memoria de SQL: antes de las 9 se encola el mensaje correspondiente
            if (vueltasParaDespertar++ >= vueltasParaTareaDespertar) {
                if (conf.ajustarMemoriaSQL) {
                    Calendar cal = Calendar.getInstance();
                    int hora = cal.get(Calendar.HOUR_OF_DAY);
                    // Only before 9:00 local time.
                    if (hora < 9) {
                        gestor.encola(new MensajeInterno(MensajeInterno.MSG_DESPIERTA, null));
                    }
                }
                vueltasParaDespertar=0;
            }
            if (vueltasParaBasura++ >= vueltasParaRecogerLaBasura) {
                // Collection is requested first, then message 520 is queued to the manager.
                System.gc();
                vueltasParaBasura = 0;
                gestor.encola(new MensajeInterno(MensajeInterno.MSG_HUECOS_CADUCADOS, null));
            }

            if (conf.resucitar) {
                gestor.resucitarCandidatos();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
