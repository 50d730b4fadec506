package br.com.drarenia;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Says in Portuguese how long ago a "yyyy-MM-dd HH:mm:ss" date was, the number always the second
 * word: "há 5 min", "há 1 hora", "há 3 horas", "há 1 dia", "há 2 dias".
 */
public class RelativeTime {

    /**
     * Returns the input unchanged when it is not such a date, as "SEM" is.
     */
    public static String obterTempoRelativo(String data, Context context) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(data);
        } catch (ParseException e) {
            return data;
        }
        long minutos = (System.currentTimeMillis() - date.getTime()) / 60000;
        long horas = minutos / 60;
        long dias = horas / 24;

        if (horas < 1) {
            return "há " + minutos + " min";
        } else if (dias < 1) {
            return horas == 1 ? "há 1 hora" : "há " + horas + " horas";
        }
        return dias == 1 ? "há 1 dia" : "há " + dias + " dias";
    }
}
