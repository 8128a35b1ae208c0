/*
 * Reformats the whole field after each change. Empty text is not formatted, and the field is
 * written back only when the formatted form differs, so a value that is already formatted is left
 * as it is.
 */
package cl.sii.boletadehonorariosdigital.watchers;

import android.text.Editable;
import android.text.TextWatcher;

import cl.sii.boletadehonorariosdigital.util.RutFormatter;

/**
 * Formats the RUT in its field as it is typed ("123456785" becomes "12.345.678-5"). The watcher
 * ignores the change that its own edit causes, so it does not loop.
 */
public class RutInputWatcher implements TextWatcher {

    private boolean editing = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editing) {
            return;
        }
        String text = editable.toString();
        String formatted = text.isEmpty() ? text : RutFormatter.formatRut(text);
        if (!formatted.equals(text)) {
            // editable.replace calls afterTextChanged again before it returns; with the flag set,
            // that nested call returns at once.
            editing = true;
            editable.replace(0, editable.length(), formatted);
            editing = false;
        }
    }
}
