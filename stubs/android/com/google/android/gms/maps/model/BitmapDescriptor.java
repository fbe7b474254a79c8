// Stand-in for Google Play services' BitmapDescriptor: remembers the drawable resource it was made
// from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * 0 when made by defaultMarker.
     */
    public int getResourceId() {
        return resourceId;
    }
}
