// Stand-in for the chart library, which no registry serves: settings of one chart axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/** Whether an axis is drawn, its smallest label step and how its labels are written. */
public abstract class AxisBase {

    private final DecimalFormat defaultFormat = new DecimalFormat("#.##");
    private boolean enabled = true;
    /**
     * Granularity starts at 0 here, while the chart library starts it at 1.
     */
    private float granularity;
    private ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** The label for a position: from the value formatter, or the number itself. */
    public String getFormattedLabel(float value) {
        // Takes the axis value itself, where the library's getFormattedLabel takes an entry index.
        if (valueFormatter != null) {
            return valueFormatter.getAxisLabel(value, this);
        }
        return defaultFormat.format(value);
    }
}
