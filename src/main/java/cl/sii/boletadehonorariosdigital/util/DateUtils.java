/*
 * Converts between text and Calendar with SimpleDateFormat in the es-CL locale, so month and
 * weekday names are Spanish. The Calendar uses the default time zone.
 */
package cl.sii.boletadehonorariosdigital.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    static Locale locale = new Locale("es", "CL");

    public static Calendar parseDate(String dateStr, String format) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        // Throws ParseException when the text does not match. The formatter is lenient by default,
        // so out-of-range fields roll over instead of failing.
        Date date = formatter.parse(dateStr);
        return toCalendar(date);
    }

    public static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static String formatDate(Calendar cal, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        return formatter.format(cal.getTime());
    }
}
