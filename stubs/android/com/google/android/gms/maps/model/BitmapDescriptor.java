// Stand-in for Google Play services' BitmapDescriptor: remembers the drawable resource or the
// default-marker hue it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private int resourceId;
    private float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /**
     * 0 when made by defaultMarker.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * NaN when made by fromResource.
     */
    public float getHue() {
        return hue;
    }
}
