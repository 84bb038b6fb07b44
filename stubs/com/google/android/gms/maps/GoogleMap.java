// Stand-in for the maps library's map (its renderer needs Play services on a device): keeps the
// markers, circles, polylines and camera the code sets, for MapView to draw plainly, and reports
// taps and camera moves to the listeners set.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<MarkerOptions> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    private final MapView view;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    /**
     * Only stored here: the library's setMyLocationEnabled throws SecurityException without
     * location permission and draws a location dot, which this view never does.
     */
    boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnCircleClickListener circleClickListener;
    OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        view.invalidate();
    }

    /**
     * Returns nothing here, where the library returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, view);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /**
     * Returns nothing here, where the library returns the added Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    /** Moves at once and tells the camera idle listener afterwards, as the map does when a move ends. */
    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
        view.post(this::cameraIdle);
    }

    void cameraIdle() {
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** A tap at a position: the last clickable circle holding it, else the map itself. */
    void tap(LatLng position) {
        for (int i = circles.size() - 1; i >= 0; i--) {
            Circle circle = circles.get(i);
            if (circleClickListener != null && circle.isClickable() && circle.contains(position)) {
                circleClickListener.onCircleClick(circle);
                return;
            }
        }
        if (mapClickListener != null)
            mapClickListener.onMapClick(position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
