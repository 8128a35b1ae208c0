/*
 * Text field for a RUT that splits the typed text into its last character and everything before
 * it.
 */
package cl.sii.boletadehonorariosdigital.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RutEditText extends EditText {
    public RutEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getNumero() {
        String numero;
        String texto = getText().toString();
        if (texto.isEmpty()) {
            numero = "";
        } else {
            // Example: "12.345.678-5" drops the last character to "12.345.678-", and the filter
            // below leaves "12345678"; a k or K before the end is kept.
            numero = getText().toString().substring(0, getText().toString().length() - 1);
        }
        return numero.replaceAll("[^0-9kK]+", "");
    }

    public String getDigitoVerificador() {
        String texto = getText().toString();
        if (texto.isEmpty()) {
            return "";
        }
        // For "12.345.678-5" this returns "5"; the character is returned as typed, with no
        // filtering.
        return getText().toString().substring(getText().toString().length() - 1);
    }
}
