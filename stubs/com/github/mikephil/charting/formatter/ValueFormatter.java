// Stand-in for the chart library, which no registry serves: turns an axis position into its label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Here getAxisLabel must be overridden; the library's has a default.
 */
public abstract class ValueFormatter {

    /** The label drawn at the given position of the axis. */
    public abstract String getAxisLabel(float value, AxisBase axis);
}
