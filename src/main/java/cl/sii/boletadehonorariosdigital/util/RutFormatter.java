/*
 * Formats and validates RUT numbers: formatRut groups the number with dots and adds the check
 * digit after a dash, and isValidRut recomputes the modulo 11 check digit.
 */
package cl.sii.boletadehonorariosdigital.util;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class RutFormatter {

    public static String formatRut(String source) {

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setGroupingSeparator('.');
        df.setDecimalFormatSymbols(dfs);

        try {
            // Only digits and k/K are kept, and the last one is the check digit, so "12345678-5"
            // gives "12.345.678-5". Empty input or a k in the body throws, and the source is
            // returned unchanged.
            String digits = source.replaceAll("[^0-9kK]+", "");

            if (digits.length() == 1) {
                return digits;
            } else {
                return df.format(Double.parseDouble(digits.substring(0, digits.length() -1)))
                        + "-"
                        + digits.substring(digits.length() -1, digits.length());
            }
        } catch (Exception ex) {
            Log.e(ex.getMessage(), "Error de formateo de rut");
        }

        return source;
    }

    public static String formatRutWithDigit(String rut, String dv) {
        return formatRut(rut + "-" + dv);
    }

    public static Boolean isValidRut(String rut, String dv) {

        Boolean valid = false;
        String raw = rut + dv;

        try {
            int m = 0, s = 1;
            raw = raw.toUpperCase();

            String rutText = raw.substring(0, raw.length() -1);
            // A body above Integer.MAX_VALUE, non-digit text or empty input throws, giving false.
            int rutNumber = Integer.parseInt(rutText);
            char checkDigit = raw.charAt(raw.length() -1);

            // Modulo 11 check digit; a remainder of zero maps to 'K'
            for (; rutNumber != 0; rutNumber/=10) {
                // Digits are taken from the right with weights 9 down to 4, repeating. For
                // 11111111, s ends at 2.
                s = (s + rutNumber%10 * (9-m++%6)) % 11;
            }

            // Adding 47 maps 1..10 to '0'..'9', so s = 2 gives '1' and 11111111-1 is valid.
            if (s!=0) s += 47; else s = 'K';

            if (checkDigit == (char) s)
                valid = true;

        } catch (NumberFormatException ex) {
            ex.getMessage();
        } catch (Exception ex2) {
            ex2.getMessage();
        }

        return valid;
    }
}
