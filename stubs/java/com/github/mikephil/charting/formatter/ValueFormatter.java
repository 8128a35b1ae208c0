// Stand-in for the chart library's value-formatter interface; written from the app's callers
// (FormatoNumero implements it with no body, so the method has a default).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public interface ValueFormatter {
    /** Text drawn for a value: by default the value rounded, with grouping (e.g. "1,234"). */
    default String formatValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return new DecimalFormat("###,###,##0").format(value);
    }
}
