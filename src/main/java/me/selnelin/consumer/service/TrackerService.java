/*
 * Runs a foreground service that holds a partial wake lock and listens for location fixes, posting
 * each fix through LocationService. onStartCommand maps intent actions to a start at a five-minute
 * or ten-second interval, or to a stop. Starting shows an ongoing notification, replaces the held
 * wake lock and registers the shared listener with one provider. Stopping releases the lock,
 * removes the notification and unregisters that same listener.
 */
package me.selnelin.consumer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import me.selnelin.consumer.R;
import me.selnelin.consumer.TravelingActivity;

public class TrackerService extends Service {
	/** Default time delay to tracker in millisecond **/
	public static final int TRACK_NORMAL = 1000 * 60 * 5; // five mins
	public static final int TRACK_IN_SERVICE = 10 * 1000; // ten seconds

	/** Start tracker **/
	public static final String ACTION_START_SERVICE = "startService";
	/** Stop tracker **/
	public static final String ACTION_STOP = "stop";
	/** Start tracker with the normal interval **/
	public static final String ACTION_START_GENERAL = "startGeneral";

	protected PowerManager.WakeLock mWakeLock;

	private LocationManager locationManager;

	/**
	 * One listener instance lives as long as the service, so removeUpdates in
	 * stopForegroundService unregisters what startLocationTracking registered.
	 */
	private LocationListener locationListener = new LyLocationListener();

	@Override
	public IBinder onBind(Intent intent) {
		// A start-only service: returning null means clients cannot bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system may deliver on a sticky restart, keeps the default
		// result and starts nothing; an unrecognized action does the same. Only a stop returns
		// START_NOT_STICKY.
		int result = START_STICKY_COMPATIBILITY;
		if (intent != null) {
			if (intent.getAction().equals(ACTION_STOP)) {
				stopForegroundService();
				result = START_NOT_STICKY;
			} else if (intent.getAction().equals(ACTION_START_GENERAL)) {
				startForegroundService(TRACK_NORMAL);
			} else if (intent.getAction().equals(ACTION_START_SERVICE)) {
				startForegroundService(TRACK_IN_SERVICE);
			}
		}
		return result;
	}

	/**
	 * Each call acquires a new wake lock into mWakeLock, after releasing one an earlier start still
	 * holds there.
	 */
	public void startForegroundService(int time) {
		Intent notificationIntent = new Intent(this, TravelingActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification progressNote = new NotificationCompat.Builder(this)
				.setContentTitle("Bajaj Partner").setContentText("On the Road")
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentIntent(pendingIntent).setOngoing(true).build();

		// the notification id must not be 0
		startForeground(1, progressNote);

		// Get a Partial Wakelock so the app remains active when the phone
		// is dark.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// The partial lock keeps the CPU running while the screen is off; it is held until
		// stopForegroundService or the next start releases it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pWakeLock");
		mWakeLock.acquire();
		Log.d("TS Tag", "WL Acquired");

		startForegroundTracking(time);
	}

	public void stopForegroundService() {
		// Fetched here instead of read from the field, so stopping works even if tracking never
		// started and the field is still null.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		Log.d("TS Tag", "WL released");
		stopForeground(true);
		Log.d("TS tag", "tracking stop");
		locationManager.removeUpdates(locationListener);
	}

	public void startForegroundTracking(int time) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// An exception from isProviderEnabled leaves the flag false, treating that provider as
		// unavailable.
		try {
			gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// don't start listeners if no provider is enabled
		if (gps_enabled || network_enabled) {
			startLocationTracking(locationManager, time, gps_enabled,
					network_enabled);
		}
	}

	private void startLocationTracking(LocationManager locationManager,
			int time, boolean gps_enabled, boolean network_enabled) {
		// Only one provider is registered, network when enabled and GPS otherwise, with time as
		// the minimum interval and a minimum distance of 1 metre.
		if (network_enabled) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, time, 1, locationListener);
		} else {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					time, 1, locationListener);
		}
	}

	private class LyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			String longitude = "Longitude: " + location.getLongitude();
			Log.v("Long", longitude);
			String latitude = "Latitude: " + location.getLatitude();
			Log.v("Lat", latitude);

			// A new LocationService with no-op callbacks is made for each fix, so the result of
			// each send is ignored.
			LocationService locationService = new LocationService(
					getBaseContext());
			locationService
					.setLocationServiceCallBackListener(new LocationService.LocationServiceCallBackListener() {

						@Override
						public void onSuccess(String jsonString) {
						}

						@Override
						public void onFailed(int statusCode,
								String defaultErrorJson) {
						}
					});
			if (location != null) {
				locationService.sendLocation("general",
						"", "", location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
