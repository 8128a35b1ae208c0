// Stand-in for the chart library's value-formatter interface, kept under its shrunk name d_2;
// written from the app's callers (FormatoNumero implements it with no body, so the method has a
// default).
package b.b.a.a.e;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public interface d_2 {
    /** Text drawn for a value: by default the value rounded, with grouping (e.g. "1,234"). */
    default String formatValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return new DecimalFormat("###,###,##0").format(value);
    }
}
