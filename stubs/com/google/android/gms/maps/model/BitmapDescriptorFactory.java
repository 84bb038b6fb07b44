// Stand-in for the maps library's marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /**
     * Only HUE_AZURE of the library's hue constants is defined.
     */
    public static final float HUE_AZURE = 210f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
