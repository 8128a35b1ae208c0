// Stand-in for the chart library's YAxis (the value scale); written from the app's callers.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float axisMinimum = Float.NaN;
    private boolean startAtZero = true;
    private float spaceTop = 0.1f;

    /** Fixes the bottom of the scale. */
    public void setAxisMinValue(float min) {
        axisMinimum = min;
    }

    /** Lets the scale start at zero when no minimum is fixed. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    /** Drops a minimum fixed with setAxisMinValue, so the bottom of the scale follows the data again. */
    public void resetAxisMinValue() {
        axisMinimum = Float.NaN;
    }

    /** Extra room above the largest value, as a fraction of the range (0.1 = 10%). */
    public void setSpaceTop(float fraction) {
        // Takes a fraction (default 0.1), while the library's setSpaceTop takes a percent of the
        // range (default 10).
        spaceTop = Math.max(0f, fraction);
    }

    /** Bottom of the scale for data whose smallest value is dataMin. */
    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(axisMinimum)) {
            return axisMinimum;
        }
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** Top of the scale for data whose largest value is dataMax, given the bottom min. */
    public float getAxisMaximum(float dataMax, float min) {
        return dataMax + (dataMax - min) * spaceTop;
    }
}
