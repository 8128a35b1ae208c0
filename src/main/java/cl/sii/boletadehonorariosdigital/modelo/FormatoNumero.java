/*
 * Declares a number formatter type for charts by implementing the charting library's
 * ValueFormatter.
 */
package cl.sii.boletadehonorariosdigital.modelo;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class FormatoNumero implements ValueFormatter {

    public FormatoNumero(){
        new DecimalFormat("###,###,###");
    }

}
