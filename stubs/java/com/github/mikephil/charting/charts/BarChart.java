// Stand-in for the chart library's BarChart, written from the app's callers. A plain View: one
// bar per entry, its label below and its value above, and a tap on a bar reported to the
// OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class BarChart extends View {
    private static final float LABEL_TEXT_DP = 10f;
    private static final float GAP_DP = 4f;
    private static final int GRID_LINES = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private OnChartValueSelectedListener listener;
    private String description = "";
    private String noDataText = "No chart data available.";
    private boolean scaleEnabled = true;
    private boolean drawBarShadow;
    private boolean touchEnabled = true;

    // Worked out from the data by notifyDataSetChanged() (and setData).
    private int slotCount;
    private float yMin;
    private float yMax;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Text written in the bottom right corner; null or empty writes none. */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setScaleEnabled(boolean enabled) {
        // The flag is only stored and never read. This stub has no pinch or double-tap zoom, while
        // MPAndroidChart's chart zooms on those gestures when scaling is enabled.
        scaleEnabled = enabled;
    }

    /** Draws a grey full-height bar behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    /** Text drawn while the chart has no entries. */
    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    /** Refresh after the data changed: works out the bar count and the value range again. */
    public void notifyDataSetChanged() {
        slotCount = 0;
        yMin = 0f;
        yMax = 0f;
        if (data != null) {
            slotCount = data.getXValCount();
            BarDataSet set = data.getDataSet();
            if (set != null) {
                List<BarEntry> entries = set.getEntries();
                for (int i = 0; i < entries.size(); i++) {
                    float v = entries.get(i).getVal();
                    yMin = i == 0 ? v : Math.min(yMin, v);
                    yMax = i == 0 ? v : Math.max(yMax, v);
                }
            }
        }
        invalidate();
    }

    /** Animates the bars in over the given time; here it simply redraws at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    private boolean hasEntries() {
        return data != null && data.getDataSet() != null && !data.getDataSet().getEntries().isEmpty()
                && slotCount > 0;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Lays out the area the bars go in, leaving room for labels, legend and description. */
    private void layoutContent() {
        float labelRoom = xAxis.isEnabled() ? dp(LABEL_TEXT_DP + 2 * GAP_DP) : 0f;
        float legendRoom = legendShown() || descriptionShown() ? dp(LABEL_TEXT_DP + 2 * GAP_DP) : 0f;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom() - legendRoom;
        if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            top += labelRoom;
        } else {
            bottom -= labelRoom;
        }
        viewPortHandler.setContentRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), Math.max(top, bottom));
    }

    private boolean legendShown() {
        return legend.isEnabled() && data != null && data.getDataSet() != null
                && data.getDataSet().getLabel() != null && !data.getDataSet().getLabel().isEmpty();
    }

    private boolean descriptionShown() {
        return description != null && !description.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        layoutContent();
        RectF content = viewPortHandler.getContentRect();
        BarDataSet set = data.getDataSet();
        float slot = content.width() / slotCount;
        float min = axisLeft.getAxisMinimum(yMin);
        float max = axisLeft.getAxisMaximum(Math.max(yMax * set.getHeadroom(), yMax), min);
        if (max <= min) {
            max = min + 1f;
        }
        float scale = content.height() / (max - min);
        float base = content.bottom - (Math.max(min, Math.min(0f, max)) - min) * scale;

        // Grid lines and axis lines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));
        paint.setColor(Color.LTGRAY);
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (int i = 0; i <= GRID_LINES; i++) {
                float y = content.bottom - content.height() * i / GRID_LINES;
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < slotCount; i++) {
                float x = content.left + slot * (i + 0.5f);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        paint.setColor(Color.GRAY);
        // Axes are drawn as bare lines with no value labels, unlike MPAndroidChart's chart, which
        // writes the axis values beside an enabled axis.
        if (axisLeft.isEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }

        // Bars, with their values above them.
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(set.getValueTextSize()));
        textPaint.setColor(set.getValueTextColor());
        float inset = slot * set.getBarSpace() / 2f;
        for (BarEntry entry : set.getEntries()) {
            int i = entry.getXIndex();
            if (i < 0 || i >= slotCount) {
                continue;
            }
            float left = content.left + slot * i + inset;
            float right = content.left + slot * (i + 1) - inset;
            if (drawBarShadow) {
                paint.setColor(Color.rgb(215, 215, 215));
                canvas.drawRect(left, content.top, right, content.bottom, paint);
            }
            float v = Math.max(min, Math.min(max, entry.getVal()));
            float y = content.bottom - (v - min) * scale;
            paint.setColor(set.getColor());
            canvas.drawRect(left, Math.min(y, base), right, Math.max(y, base), paint);
            String text = data.getValueFormatter().formatValue(entry.getVal(), entry, 0, viewPortHandler);
            if (text != null) {
                float textY = Math.max(Math.min(y, base) - dp(GAP_DP), textPaint.getTextSize());
                canvas.drawText(text, (left + right) / 2f, textY, textPaint);
            }
        }

        // Labels under (or over) the bars.
        textPaint.setTextSize(dp(LABEL_TEXT_DP));
        textPaint.setColor(Color.DKGRAY);
        if (xAxis.isEnabled()) {
            List<String> labels = data.getXVals();
            float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                    ? content.top - dp(GAP_DP)
                    : content.bottom + dp(GAP_DP + LABEL_TEXT_DP);
            for (int i = 0; i < labels.size() && i < slotCount; i += xAxis.getLabelStep()) {
                float x = content.left + slot * (i + 0.5f);
                canvas.save();
                canvas.rotate(xAxis.getLabelRotation(), x, y);
                canvas.drawText(labels.get(i), x, y, textPaint);
                canvas.restore();
            }
        }

        // Legend (bottom left) and description (bottom right).
        float lineY = getHeight() - getPaddingBottom() - dp(GAP_DP);
        if (legendShown()) {
            float box = dp(LABEL_TEXT_DP);
            paint.setColor(set.getColor());
            canvas.drawRect(content.left, lineY - box, content.left + box, lineY, paint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), content.left + box + dp(GAP_DP), lineY, textPaint);
        }
        if (descriptionShown()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, content.right, lineY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        // Any lift of a finger counts as a tap here, even after a drag, and a repeated tap on one
        // bar reports it again. MPAndroidChart's chart reacts to single taps. On a repeat tap on
        // the same bar it clears the selection with onNothingSelected. It also draws a highlight
        // over the selected bar, which this stub never does.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && hasEntries() && listener != null) {
            layoutContent();
            RectF content = viewPortHandler.getContentRect();
            float x = event.getX();
            BarEntry entry = null;
            if (content.width() > 0 && x >= content.left && x < content.right) {
                int xIndex = (int) ((x - content.left) / (content.width() / slotCount));
                entry = data.getDataSet().getEntryForXIndex(Math.min(xIndex, slotCount - 1));
            }
            if (entry != null) {
                listener.onValueSelected(entry, 0, new Highlight(entry.getXIndex(), 0));
            } else {
                listener.onNothingSelected();
            }
        }
        return true;
    }
}
