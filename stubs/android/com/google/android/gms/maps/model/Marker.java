// Stand-in for Google Play services' Marker: keeps its position, title and icon; its info window
// is not drawn; remove() takes it off the map that added it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private List<Marker> markers;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /**
     * Called by GoogleMap.addMarker; markers is the map's own list, which already holds or will
     * hold this marker.
     */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        markers.remove(this);
    }
}
