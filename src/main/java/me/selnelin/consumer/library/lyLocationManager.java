package me.selnelin.consumer.library;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import me.selnelin.consumer.service.LocationService;

/**
 * Gives the phone's last known location and reports trip events with it to the server.
 */
public class lyLocationManager {
    // a fix older than this loses to a newer one even when it is more accurate
    private static final long RECENT_TIME = 2 * 60 * 1000;

    private Context context;

    public lyLocationManager(Context context) {
        this.context = context;
    }

    //the best recent fix of all providers, or null when there is none
    public Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }

        Location bestLocation = null;
        for (String provider : locationManager.getProviders(false)) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }

            if (location != null && isBetterLocation(location, bestLocation)) {
                bestLocation = location;
            }
        }

        return bestLocation;
    }

    private boolean isBetterLocation(Location location, Location bestLocation) {
        if (bestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - bestLocation.getTime();
        if (timeDelta > RECENT_TIME) {
            return true;
        } else if (timeDelta < -RECENT_TIME) {
            return false;
        }

        if (location.hasAccuracy() != bestLocation.hasAccuracy()) {
            return location.hasAccuracy();
        }

        if (location.hasAccuracy() && location.getAccuracy() != bestLocation.getAccuracy()) {
            return location.getAccuracy() < bestLocation.getAccuracy();
        }

        return timeDelta > 0;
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
