// Stand-in for MPAndroidChart's BarChart (not served): draws the bars, their values, the axes and the x labels
// under the bars on a Canvas; only what the recharge history turns on.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class BarChart extends View {

    private static final int LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private BarData data;
    private float phaseY = 1f;
    private ValueAnimator animator;

    public BarChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    // The recharge history turns these off; this stand-in draws no grid background, bar shadow or
    // touch highlight.
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    // The bars grow from the base line to their value over the duration.
    public void animateY(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            phaseY = 1f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float gap = 4f * density;

        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", (left + right) / 2f, (top + bottom) / 2f, paint);
            return;
        }

        // The value range of each side, then the tick values of each axis.
        float[] leftRange = range(axisLeft, YAxis.AxisDependency.LEFT);
        float[] rightRange = range(axisRight, YAxis.AxisDependency.RIGHT);
        float[] leftTicks = ticks(leftRange);
        float[] rightTicks = ticks(rightRange);

        // Room for the labels around the content rectangle.
        left += labelWidth(axisLeft, leftTicks, gap);
        right -= labelWidth(axisRight, rightTicks, gap);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            bottom -= textHeight(xAxis.getTextSize()) + gap;
        }
        float maxValueText = 0f;
        for (BarDataSet set : data.getDataSets()) {
            maxValueText = Math.max(maxValueText, textHeight(set.getValueTextSize()));
        }
        top += maxValueText + gap;
        viewPortHandler.setContentRect(left, top, right, bottom);
        RectF content = viewPortHandler.getContentRect();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        // The x range covers every bar with half a bar of room on both sides.
        TreeSet<Float> xValues = new TreeSet<Float>();
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xValues.add(set.getEntryForIndex(i).getX());
            }
        }
        float halfBar = data.getBarWidth() / 2f;
        float xMin = xValues.first() - halfBar;
        float xMax = xValues.last() + halfBar;

        drawYAxis(canvas, axisLeft, leftRange, leftTicks, content, gap, true);
        drawYAxis(canvas, axisRight, rightRange, rightTicks, content, gap, false);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(density);
            for (Float x : xValues) {
                float px = xToPixel(x, xMin, xMax, content);
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
        }

        // Bars, then their values.
        List<BarDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            float[] rangeOfSet = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            float base = yToPixel(Math.max(rangeOfSet[0], Math.min(0f, rangeOfSet[1])), rangeOfSet, content);
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                float y = set.getEntryForIndex(i).getY();
                float barLeft = xToPixel(x - halfBar, xMin, xMax, content);
                float barRight = xToPixel(x + halfBar, xMin, xMax, content);
                float barTop = yToPixel(y * phaseY, rangeOfSet, content);
                barTop = Math.max(content.top, Math.min(content.bottom, barTop));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawRect(barLeft, Math.min(barTop, base), barRight, Math.max(barTop, base), paint);

                String text = set.getFormattedValue(i, s, viewPortHandler);
                paint.setColor(set.getValueTextColor());
                float textY = y >= 0 ? Math.min(barTop, base) - gap
                        : Math.max(barTop, base) + gap + paint.getTextSize();
                canvas.drawText(text, (barLeft + barRight) / 2f, textY, paint);
            }
        }

        // The labels under each bar.
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            float textY = content.bottom + gap - paint.ascent();
            for (Float x : xValues) {
                canvas.drawText(xAxis.getFormattedLabel(x), xToPixel(x, xMin, xMax, content), textY, paint);
            }
        }
    }

    // Returns {min, max} of the axis: the custom minimum or min(0, data), the maximum raised to a
    // whole tick step at or above the largest value. A side without data uses the other side's values.
    private float[] range(YAxis axis, YAxis.AxisDependency side) {
        boolean found = false;
        float dataMin = 0f;
        float dataMax = 0f;
        for (int pass = 0; pass < 2 && !found; pass++) {
            for (BarDataSet set : data.getDataSets()) {
                if (pass == 0 && set.getAxisDependency() != side) {
                    continue;
                }
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float y = set.getEntryForIndex(i).getY();
                    dataMin = found ? Math.min(dataMin, y) : y;
                    dataMax = found ? Math.max(dataMax, y) : y;
                    found = true;
                }
            }
        }
        // Without a custom minimum, the library instead pads the data range by 10% below the data
        // minimum and 10% above the maximum. It neither forces zero into the range nor rounds to a
        // tick step, so these axes can end at other values than the library's.
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : Math.min(0f, dataMin);
        float max = Math.max(dataMax, min);
        if (max <= min) {
            max = min + 1f;
        }
        float step = step(min, max);
        max = (float) (Math.ceil(max / step) * step);
        return new float[]{min, max};
    }

    // A "nice" step (1, 2 or 5 times a power of ten) giving about LABEL_COUNT intervals.
    private static float step(float min, float max) {
        double raw = (max - min) / LABEL_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double nice = normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1;
        return (float) (nice * magnitude);
    }

    private static float[] ticks(float[] range) {
        float step = step(range[0], range[1]);
        List<Float> values = new ArrayList<Float>();
        for (double v = Math.ceil(range[0] / step) * step; v <= range[1] + step / 1000f; v += step) {
            values.add((float) v);
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private float labelWidth(YAxis axis, float[] ticks, float gap) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        paint.setTextSize(axis.getTextSize() * density);
        float width = 0f;
        for (float tick : ticks) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(tick)));
        }
        return width + 2 * gap;
    }

    private float textHeight(float sizeDp) {
        paint.setTextSize(sizeDp * density);
        return paint.descent() - paint.ascent();
    }

    private static float xToPixel(float x, float xMin, float xMax, RectF content) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private static float yToPixel(float y, float[] range, RectF content) {
        return content.bottom - (y - range[0]) / (range[1] - range[0]) * content.height();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float[] ticks, RectF content,
                           float gap, boolean leftSide) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStrokeWidth(density);
        float lineX = leftSide ? content.left : content.right;
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(lineX, content.top, lineX, content.bottom, paint);
        }
        if (axis.isDrawLabelsEnabled()) {
            paint.setColor(axis.getTextColor());
            paint.setTextSize(axis.getTextSize() * density);
            paint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float textX = leftSide ? lineX - gap : lineX + gap;
            float center = (paint.ascent() + paint.descent()) / 2f;
            for (float tick : ticks) {
                canvas.drawText(axis.getFormattedLabel(tick), textX, yToPixel(tick, range, content) - center, paint);
            }
        }
    }
}
