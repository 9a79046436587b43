/*
 * Stores a period as whole seconds, taken from two dates or given directly, formats it as hours,
 * minutes and seconds, and compares it with a limit in seconds.
 */
package servidor.utiles;

import java.text.NumberFormat;
import java.util.Date;

/**
 * TimeSpan, para calcular y formatear periodos de tiempo
 */
public class TimeSpan {

    private long segundos;

    /**
     * Constructor
     * @param inicio 
     * @param Final 
     */
    public TimeSpan(Date inicio, Date Final) {
        // Integer division drops the leftover milliseconds, so 1999 ms gives 1 second.
        segundos = (Final.getTime() - inicio.getTime())/1000;
    }

    public TimeSpan(long segundos) {
        this.segundos = segundos;
    }

    @Override
    public String toString() {
        // For example, 3725 seconds gives 1 hour, a remainder of 125, then 2 minutes and 5
        // seconds, shown as 01:02:05.
        int horas = (int) (segundos / 3600);
        int resto = (int) (segundos % 3600);
        int minutos = resto / 60;
        int segundosMostrar = resto % 60;
        NumberFormat nf=NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        return nf.format(horas)+":"+
                nf.format(minutos)+":"+
                nf.format(segundosMostrar);
    }

    public boolean mayor(long segPlazo){
        return segundos>segPlazo;
    }
}
