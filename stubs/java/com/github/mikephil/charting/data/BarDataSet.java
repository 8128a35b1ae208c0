// Stand-in for the chart library's BarDataSet (the bars and how they look); written from the
// app's callers.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private float barSpace = 0.15f;
    private float headroom = 1f;
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private int color = Color.rgb(140, 234, 255);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<BarEntry>() : entries;
        this.label = label;
    }

    /** Bar space: the part of each bar's slot left empty, 0 to 0.9 (e.g. 0.1 = 10%). */
    public void setBarSpace(float space) {
        barSpace = Math.max(0f, Math.min(0.9f, space));
    }

    /** Headroom: the top of the value scale is the largest value times this (at least 1). */
    public void setHeadroom(float factor) {
        headroom = Math.max(1f, factor);
    }

    /** Value text size, in dp (clamped to 6..24). */
    public void setValueTextSize(float size) {
        valueTextSize = Math.max(6f, Math.min(24f, size));
    }

    /** Value text colour. */
    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** Bar colour. */
    public void setColor(int color) {
        this.color = color;
    }

    public List<BarEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public String getLabel() {
        return label;
    }

    public float getBarSpace() {
        return barSpace;
    }

    public float getHeadroom() {
        return headroom;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public int getColor() {
        return color;
    }

    /** The entry at the given x index, or null. */
    public BarEntry getEntryForXIndex(int xIndex) {
        for (BarEntry e : entries) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }
}
