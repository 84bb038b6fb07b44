// Stand-in for the chart library (a renderer), which no registry serves: keeps the lines it is given and draws them plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set as straight lines between its points with a dot at each point, the axis
 * labels (at steps no finer than the axis granularity), a legend and the description. Pinching
 * zooms along the axes where scaling is enabled; dragging moves a zoomed chart.
 */
public class LineChart extends View {

    /**
     * Zoom here stops at 20 times the full range, while the library's view port puts no limit on
     * zoom by default.
     */
    private static final float MAX_ZOOM = 20f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plot = new RectF();
    private final float density;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    private LineData data;
    private String description;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    // Data bounds and the part of them that is shown.
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    private float viewMinX;
    private float viewMaxX;
    private float viewMinY;
    private float viewMaxY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(11 * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                pan(distanceX, distanceY);
                return true;
            }
        });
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

    /** Text drawn in the lower right corner; null draws none. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    /** Keeps the data and shows all of it; call invalidate() to redraw. */
    public void setData(LineData data) {
        this.data = data;
        boolean any = false;
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry entry : set.getEntries()) {
                    any = true;
                    minX = Math.min(minX, entry.getX());
                    maxX = Math.max(maxX, entry.getX());
                    minY = Math.min(minY, entry.getY());
                    maxY = Math.max(maxY, entry.getY());
                }
            }
        }
        if (!any) {
            minX = maxX = minY = maxY = 0;
        }
        // The value axis starts at zero unless values go below it.
        minY = Math.min(0, minY);
        if (maxX - minX <= 0) {
            minX -= 0.5f;
            maxX += 0.5f;
        }
        if (maxY - minY <= 0) {
            maxY = minY + 1;
        }
        viewMinX = minX;
        viewMaxX = maxX;
        viewMinY = minY;
        viewMaxY = maxY;
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (LineDataSet set : data.getDataSets()) {
            if (!set.getEntries().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries()) {
            return super.onTouchEvent(event);
        }
        // This stub only pinches and drags, whereas the library by default also highlights the
        // tapped entry, zooms on a double tap and lets a drag glide on after the finger lifts.
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            handled = panDetector.onTouchEvent(event) || handled;
        }
        if (handled && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (plot.isEmpty()) {
            return;
        }
        if (scaleXEnabled) {
            float focus = viewMinX + (focusX - plot.left) / plot.width() * (viewMaxX - viewMinX);
            float span = clampSpan((viewMaxX - viewMinX) / factor, maxX - minX);
            float start = focus - (focus - viewMinX) / (viewMaxX - viewMinX) * span;
            viewMinX = Math.max(minX, Math.min(start, maxX - span));
            viewMaxX = viewMinX + span;
        }
        if (scaleYEnabled) {
            float focus = viewMaxY - (focusY - plot.top) / plot.height() * (viewMaxY - viewMinY);
            float span = clampSpan((viewMaxY - viewMinY) / factor, maxY - minY);
            float start = focus - (focus - viewMinY) / (viewMaxY - viewMinY) * span;
            viewMinY = Math.max(minY, Math.min(start, maxY - span));
            viewMaxY = viewMinY + span;
        }
        invalidate();
    }

    private static float clampSpan(float span, float fullSpan) {
        return Math.max(fullSpan / MAX_ZOOM, Math.min(fullSpan, span));
    }

    private void pan(float distanceX, float distanceY) {
        if (plot.isEmpty()) {
            return;
        }
        float dx = distanceX / plot.width() * (viewMaxX - viewMinX);
        float shiftX = Math.max(minX - viewMinX, Math.min(maxX - viewMaxX, dx));
        viewMinX += shiftX;
        viewMaxX += shiftX;
        float dy = -distanceY / plot.height() * (viewMaxY - viewMinY);
        float shiftY = Math.max(minY - viewMinY, Math.min(maxY - viewMaxY, dy));
        viewMinY += shiftY;
        viewMaxY += shiftY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = textPaint.getTextSize();
        float gap = 4 * density;
        if (!hasEntries()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        float yStep = step(viewMaxY - viewMinY, axisLeft.isEnabled() ? axisLeft : axisRight);
        float xStep = step(viewMaxX - viewMinX, xAxis);
        float leftWidth = axisLeft.isEnabled() ? widestLabel(axisLeft, yStep) + gap : gap;
        float rightWidth = axisRight.isEnabled() ? widestLabel(axisRight, yStep) + gap : gap;
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float legendHeight = textHeight + gap;
        float xLabelHeight = xAxis.isEnabled() ? textHeight + gap : 0;
        float bottom = getHeight() - getPaddingBottom() - (xTop ? 0 : xLabelHeight) - (description != null ? textHeight + gap : 0);
        float top = getPaddingTop() + legendHeight + (xTop ? xLabelHeight : 0) + gap;
        plot.set(getPaddingLeft() + leftWidth, top, getWidth() - getPaddingRight() - rightWidth, bottom);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        // Legend: a colour square and the label of each data set.
        float legendX = plot.left;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : data.getDataSets()) {
            dotPaint.setColor(set.getColor());
            canvas.drawRect(legendX, getPaddingTop(), legendX + textHeight, getPaddingTop() + textHeight, dotPaint);
            legendX += textHeight + gap;
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, legendX, getPaddingTop() + textHeight * 0.85f, textPaint);
            legendX += textPaint.measureText(label) + 3 * gap;
        }

        // Value axes with grid lines.
        for (long i = (long) Math.ceil(viewMinY / yStep); i * yStep <= viewMaxY + yStep * 1e-3f; i++) {
            float value = i * yStep;
            float y = toScreenY(value);
            canvas.drawLine(plot.left, y, plot.right, y, gridPaint);
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(value), plot.left - gap, y + textHeight / 3, textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getFormattedLabel(value), plot.right + gap, y + textHeight / 3, textPaint);
            }
        }

        // Horizontal axis.
        if (xAxis.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            float axisY = xTop ? plot.top : plot.bottom;
            float labelY = xTop ? plot.top - gap : plot.bottom + textHeight;
            canvas.drawLine(plot.left, axisY, plot.right, axisY, gridPaint);
            for (long i = (long) Math.ceil(viewMinX / xStep); i * xStep <= viewMaxX + xStep * 1e-3f; i++) {
                float value = i * xStep;
                if (value < minX || value > maxX) {
                    continue;
                }
                canvas.drawText(xAxis.getFormattedLabel(value), toScreenX(value), labelY, textPaint);
            }
        }

        // Lines and dots, clipped to the plot area.
        canvas.save();
        canvas.clipRect(plot.left - 4 * density, plot.top - 4 * density, plot.right + 4 * density, plot.bottom + 4 * density);
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry entry : set.getEntries()) {
                float x = toScreenX(entry.getX());
                float y = toScreenY(entry.getY());
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            canvas.drawPath(path, linePaint);
            dotPaint.setColor(set.getCircleColor());
            // Only dots are drawn at the points, whereas the library by default also writes each
            // entry's value next to its point.
            for (Entry entry : set.getEntries()) {
                canvas.drawCircle(toScreenX(entry.getX()), toScreenY(entry.getY()), 3 * density, dotPaint);
            }
        }
        canvas.restore();

        if (description != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - gap, getHeight() - getPaddingBottom() - gap, textPaint);
        }
    }

    private float toScreenX(float x) {
        return plot.left + (x - viewMinX) / (viewMaxX - viewMinX) * plot.width();
    }

    private float toScreenY(float y) {
        return plot.bottom - (y - viewMinY) / (viewMaxY - viewMinY) * plot.height();
    }

    /** A round step (1, 2 or 5 times a power of ten) giving about five labels, never below the granularity. */
    private static float step(float range, AxisBase axis) {
        float rough = range / 5;
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(rough)));
        float normalized = rough / magnitude;
        float nice = normalized < 1.5f ? 1 : normalized < 3.5f ? 2 : normalized < 7.5f ? 5 : 10;
        return Math.max(nice * magnitude, axis.getGranularity());
    }

    private float widestLabel(YAxis axis, float yStep) {
        float widest = 0;
        for (long i = (long) Math.ceil(viewMinY / yStep); i * yStep <= viewMaxY + yStep * 1e-3f; i++) {
            widest = Math.max(widest, textPaint.measureText(axis.getFormattedLabel(i * yStep)));
        }
        return widest;
    }
}
