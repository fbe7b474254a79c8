package me.selnelin.consumer.library;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import me.selnelin.consumer.service.LocationService;

/**
 * Gives the phone's last known location and reports trip events with it to the server.
 */
public class lyLocationManager {
    private Context context;

    public lyLocationManager(Context context) {
        this.context = context;
    }

    //the newest fix of all providers, or null when there is none
    public Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        for (String provider : locationManager.getProviders(false)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
                bestLocation = location;
            }
        }

        return bestLocation;
    }

    //sends nothing when there is no known location
    public void sendLocationToServer(String type, String name, String address) {
        Location location = getLastKnownLocation();
        if (location == null) {
            return;
        }

        LocationService locationService = new LocationService(context);
        locationService.setLocationServiceCallBackListener(new LocationService.LocationServiceCallBackListener() {
            @Override
            public void onSuccess(String jsonString) {
            }

            @Override
            public void onFailed(int statusCode, String jsonString) {
            }
        });
        locationService.sendLocation(type, name, address, location);
    }
}
