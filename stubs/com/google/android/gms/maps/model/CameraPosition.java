// Stand-in for the maps library's camera position: the map's centre and zoom.
package com.google.android.gms.maps.model;

/**
 * Lacks the library's tilt and bearing.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
