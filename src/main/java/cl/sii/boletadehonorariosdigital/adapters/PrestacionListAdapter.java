/*
 * Adapter for the service items of the receipt being composed; each row shows a shortened
 * description, the formatted amount and a details button. The adapter itself is the click listener
 * of every row's button. The row position stored as the button's tag tells onClick which item to
 * pass to EmissionFragment.confirmDeletePrestacion.
 */
package cl.sii.boletadehonorariosdigital.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class PrestacionListAdapter extends ArrayAdapter<Prestacion> implements ListAdapter, View.OnClickListener {
    private Context context;
    private EmissionFragment listener;

    public PrestacionListAdapter(Context context, ArrayList<Prestacion> items, EmissionFragment listener) {
        super(context, 0, items);
        this.context = context;
        this.listener = listener;
    }

    private String formatPrice(Prestacion prestacion) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator('.');
        // Formats as the other adapters do, so "1500000" becomes "$1.500.000".
        return "$" + new DecimalFormat("###,###.##", otherSymbols).format(Integer.parseInt(prestacion.getMonto()));
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        String nombre;
        View vista = LayoutInflater.from(this.context).inflate(R.layout.row_list_prestaciones, parent, false);
        TextView mPrestacion = (TextView) vista.findViewById(R.id.prestacionName);
        TextView mCost = (TextView) vista.findViewById(R.id.priceText);
        String descripcion = getItem(posicion).getDescripcion();
        // Descriptions over 17 characters are cut to 17 plus "...".
        if (descripcion.length() > 17) {
            // Example: a 20-character description shows its first 17 characters then "...", 20 in
            // total; exactly 17 characters show unchanged.
            nombre = getItem(posicion).getDescripcion().substring(0, 17) + "...";
        } else {
            nombre = getItem(posicion).getDescripcion();
        }
        mPrestacion.setText(nombre);
        mCost.setText(formatPrice(getItem(posicion)));
        ImageView detailsButton = (ImageView) vista.findViewById(R.id.detailsButton);
        // Set on every call because each row is inflated anew, so the tag always matches this
        // row's position.
        detailsButton.setTag(posicion);
        detailsButton.setOnClickListener(this);
        return vista;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the boxed position, which is turned to text and parsed back into the index
        // passed to the fragment.
        this.listener.confirmDeletePrestacion(Integer.parseInt(v.getTag().toString()));
    }
}
