/*
 * Adapter that renders issued receipts (BoletaHonorarios) as list rows showing serial, recipient
 * label, net amount and date. Each getView call inflates a new row and fills it from getItem at
 * that position.
 */
package cl.sii.boletadehonorariosdigital.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class BoletaListAdapter extends ArrayAdapter<BoletaHonorarios> implements ListAdapter {
    private Context context;

    public BoletaListAdapter(Context context, ArrayList<BoletaHonorarios> boletas) {
        super(context, 0, boletas);
        this.context = context;
    }

    /**
     * Groups thousands with '.' and prefixes "$", so "1234567" becomes "$1.234.567"; the string
     * must parse as an int.
     */
    private String formatAmount(String amount) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator('.');
        return "$" + new DecimalFormat("###,###.##", otherSymbols).format(Integer.parseInt(amount));
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        String nombre;
        View vista = LayoutInflater.from(this.context).inflate(R.layout.row_list_boletas, parent, false);
        BoletaHonorarios listData = getItem(posicion);
        TextView mNumero = (TextView) vista.findViewById(R.id.serial);
        TextView mNombres = (TextView) vista.findViewById(R.id.receiverName);
        TextView mLiquido = (TextView) vista.findViewById(R.id.liquidoNumber);
        TextView mFecha = (TextView) vista.findViewById(R.id.date);
        // The number label shows getObservacion prefixed with "Nº ".
        mNumero.setText("Nº " + listData.getObservacion());
        // The label prefers getBloque when it is non-empty; otherwise it uses getNombres, where ""
        // or a single space shows "Sin destinatario".
        if (listData.getBloque() != null && !listData.getBloque().equals("")) {
            // Texts of 33 characters or more are cut to 32 and get "..." appended.
            nombre = listData.getBloque().length() < 33 ? listData.getBloque() : new StringBuilder().append(listData.getBloque().substring(0, 32)).append("...").toString();
        } else if (listData.getNombres().length() < 33) {
            nombre = listData.getNombres().equals("") || listData.getNombres().equals(" ") ? "Sin destinatario" : listData.getNombres();
        } else {
            // Names of 33 characters or more, for example 40, show their first 32 characters plus
            // "...", 35 characters in total.
            nombre = new StringBuilder().append(listData.getNombres().substring(0, 32)).append("...").toString();
        }
        mNombres.setText(nombre);
        // liquido is an int and is turned into a string only so that formatAmount can parse it
        // back.
        mLiquido.setText(formatAmount(Integer.toString(listData.liquido)));
        mFecha.setText(listData.getFechaAtencionTexto());
        return vista;
    }
}
