// Stand-in for the chart library's BarData (x labels plus one bar data set); written from the
// app's callers.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class BarData {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() { };

    private final List<String> xVals;
    private final BarDataSet dataSet;
    private ValueFormatter valueFormatter = DEFAULT_FORMATTER;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    /** Sets how the values over the bars are written; null restores the default. */
    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter == null ? DEFAULT_FORMATTER : formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public List<String> getXVals() {
        return Collections.unmodifiableList(xVals);
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    /** Number of bar slots: the labels, or more if an entry sits past the last label. */
    public int getXValCount() {
        // Also counts slots for entries past the last label; the library's getXValCount returns
        // just the number of labels.
        int count = xVals.size();
        if (dataSet != null) {
            for (BarEntry e : dataSet.getEntries()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return count;
    }
}
