package servidor.utiles;

import java.text.NumberFormat;
import java.util.Date;

public class TimeSpanMilisec {

    private long miliSegundos;

    /**
     * Constructor
     * @param inicio 
     * @param Final 
     */
    public TimeSpanMilisec(Date inicio, Date Final) {
        miliSegundos = Final.getTime() - inicio.getTime();
    }

    public TimeSpanMilisec(long miliSegundos) {
        this.miliSegundos = miliSegundos;
    }

    @Override
    public String toString() {
        // 3723045 ms is shown as 01:02:03.045, with milliseconds padded to three digits. Leading
        // zero fields are left out, so 5045 ms gives 05.045 and 45 ms gives 045, but once a field
        // is shown the smaller ones are too: 3600045 ms gives 01:00:00.045.
        long horas = miliSegundos / (3600*1000);
        long resto = miliSegundos % (3600*1000);
        long minutos = resto / (60*1000);
        resto = resto % (60*1000);
        long segundos = resto / 1000;
        long miliSecs = resto % 1000;
        NumberFormat nf=NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        NumberFormat nfMiliSecs=NumberFormat.getInstance();
        nfMiliSecs.setMinimumIntegerDigits(3);
        StringBuilder sb = new StringBuilder();
        if(horas>0)
            sb.append(nf.format(horas)).append(":");
        if(minutos>0 || sb.length()>0)
            sb.append(nf.format(minutos)).append(":");
        if(segundos>0 || sb.length()>0)
            sb.append(nf.format(segundos)).append(".");
        sb.append(nfMiliSecs.format(miliSecs));
        return sb.toString();
    }

    public boolean mayor(long miliSegPlazo){
        return miliSegundos>miliSegPlazo;
    }
}
