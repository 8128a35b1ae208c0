/*
 * Adapter that lists draft service items; each row shows the description and the amount with '.'
 * thousands separators and a "$" prefix.
 */
package cl.sii.boletadehonorariosdigital.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class DraftListAdapter extends ArrayAdapter<Prestacion> implements ListAdapter {
    private Context context;
    /**
     * Holds the same list given to the superclass, so getCount measures the list that getItem
     * reads.
     */
    private ArrayList<Prestacion> items = new ArrayList<>();

    public DraftListAdapter(Context context, ArrayList<Prestacion> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    private String formatPrice(Prestacion prestacion) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator('.');
        // getMonto must hold an integer string in int range, as PrestacionDetailActivity stores
        // it; "250000" becomes "$250.000".
        return "$" + new DecimalFormat("###,###.##", otherSymbols).format(Integer.parseInt(prestacion.getMonto()));
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, and it is filled from getItem at the requested
        // position.
        View vista = LayoutInflater.from(this.context).inflate(R.layout.row_list_draft, parent, false);
        LinearLayout rowContainer = (LinearLayout) vista.findViewById(R.id.rowContainer);
        TextView mPrestacion = (TextView) vista.findViewById(R.id.prestacion);
        TextView mCost = (TextView) vista.findViewById(R.id.cost);
        mPrestacion.setText(getItem(posicion).getDescripcion());
        mCost.setText(formatPrice(getItem(posicion)));
        return vista;
    }
}
