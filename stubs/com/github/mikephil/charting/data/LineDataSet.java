// Stand-in for the chart library, which no registry serves: one labelled line of points and its colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    /**
     * Both colours start blue here, while the library starts them at rgb(140, 234, 255).
     */
    private int color = Color.BLUE;
    private int circleColor = Color.BLUE;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** Colour of the line. */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Colour of the dots drawn at the points. */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }
}
