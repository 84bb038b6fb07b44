// Stand-in for the colour picker library, which no registry serves: the picker's wheel types.
package com.flask.colorpicker;

public class ColorPickerView {
    /** How the library lays its wheel out; the stand-in shows every type as one grid of colours. */
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
