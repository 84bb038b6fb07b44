// Stand-in for the maps library's circle on a map: its settings, a fill and radius that can change, and a tag.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> map;
    private final View view;
    private Object tag;

    /** A circle drawn by the view, among the map's circles. */
    public Circle(CircleOptions options, List<Circle> map, View view) {
        this.options = options;
        this.map = map;
        this.view = view;
    }

    public void remove() {
        map.remove(this);
        view.invalidate();
    }

    public void setRadius(double radius) {
        options.radius = radius;
        view.invalidate();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setFillColor(int color) {
        options.fillColor = color;
        view.invalidate();
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public boolean isClickable() {
        return options.clickable;
    }

    /** Whether a position lies within the radius, in metres on a plain sphere. */
    public boolean contains(LatLng p) {
        // Not in the library's Circle; it measures on a flat local projection at 111320 metres per
        // degree.
        double north = (p.latitude - options.center.latitude) * 111320;
        double east = (p.longitude - options.center.longitude) * 111320 * Math.cos(Math.toRadians(options.center.latitude));
        return Math.hypot(north, east) <= options.radius;
    }
}
