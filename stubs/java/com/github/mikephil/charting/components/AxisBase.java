// Stand-in for the chart library's AxisBase (settings shared by both axes); written from the
// app's callers.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;

    /** Draws the grid lines of this axis or not. */
    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }
}
