// Stand-in for the chart library's ViewPortHandler (the area the bars are drawn in); written from
// the app's callers.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    /** Sets the drawing area in pixels. */
    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        // A copy; the library returns its own rectangle.
        return new RectF(contentRect);
    }
}
