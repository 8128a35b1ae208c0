// Stand-in for the chart library's XAxis (the bar labels); written from the app's callers.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * Only two positions here; the library's XAxisPosition also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private int labelRotation;
    private int labelStep = 1;

    /** Label rotation in degrees (0 = level). */
    public void setLabelRotationAngle(int degrees) {
        labelRotation = degrees;
    }

    /** Label spacing: every n-th label is written (1 = all of them). */
    public void setLabelStep(int step) {
        labelStep = Math.max(1, step);
    }

    public void setPosition(XAxisPosition position) {
        if (position != null) {
            this.position = position;
        }
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public int getLabelRotation() {
        return labelRotation;
    }

    public int getLabelStep() {
        return labelStep;
    }
}
