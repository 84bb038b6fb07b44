// Stand-in for the chart library, which no registry serves: a vertical axis (left or right of the chart).
package com.github.mikephil.charting.components;

/**
 * Adds nothing to AxisBase, unlike the library's YAxis.
 */
public class YAxis extends AxisBase {
}
