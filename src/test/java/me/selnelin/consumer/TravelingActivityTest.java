/*
 * Drives a running trip from start to end. The trip screen must show the route, the partner marker
 * and the arrival time, and must start tracking through TrackerService once. Ending the trip must
 * lead through the bill to the end screen, with the elapsed minutes taken from the stored
 * TRAVEL_TIME. The service's location reports are checked against the event types the test server
 * records: the test appends each type it expects next and waits for a match. A second test follows
 * the arrival countdown minute by minute and checks the map again after the screen is recreated.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.server.Partner;
import me.selnelin.consumer.service.TrackerService;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.at;
import static me.selnelin.consumer.AppTestSupport.awaitEquals;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.startTrip;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelingActivityTest {
    /**
     * The partner side of the shared test server, used to set the partner's position and arrival
     * time for a trip.
     */
    private final Partner partner = SERVER.partner();

    @Test
    public void showsTheTripTracksItOnceAndEndsWithTheBillAndItsTravelTime() {
        int id = startTrip("358000000002001", 0);
        partner.setPosition(id, -6.185, 106.825);
        List<Object> events = SERVER.locationTypes();

        TravelingActivity trip = Robolectric.buildActivity(TravelingActivity.class).setup().get();
        awaitEquals("From: Monas", () -> text(trip, R.id.fromDetails));
        assertEquals("To: Bundaran HI", text(trip, R.id.toDetails));
        // Opening the trip screen must store 4 as the "show page" preference.
        assertEquals(4, prefs().getInt("show page", 0));
        GoogleMap map = ((MapFragment) trip.getFragmentManager().findFragmentById(R.id.id_content)).getMap();
        // The markers appear asynchronously, so their count is awaited; the second one must sit at
        // the partner position set above and use the bajai marker.
        awaitEquals(2, () -> map.getMarkers().size());
        assertEquals("-6.195026,106.823056", at(map.getMarkers().get(0).getPosition()));
        assertEquals("-6.185,106.825", at(map.getMarkers().get(1).getPosition()));
        assertEquals(R.drawable.bajai_location_marker, map.getMarkers().get(1).getIcon().getResourceId());
        // The arrival text is matched by pattern, not by a fixed number of minutes.
        assertTrue(text(trip, R.id.estTime).matches("Arrival in \\d+ min"));

        Intent tracking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackerService.ACTION_START_SERVICE, tracking.getAction());
        ServiceController<TrackerService> tracker = Robolectric.buildService(TrackerService.class, tracking).create().startCommand(0, 1);
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        // A second start command must release the wake lock taken by the first.
        tracker.startCommand(0, 2);
        assertFalse(firstLock.isHeld());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-6.186);
        fix.setLongitude(106.826);
        fix.setTime(System.currentTimeMillis());
        // The simulated network fix must reach the server as one more "general" event.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        events.add("general");
        until(() -> SERVER.locationTypes().equals(events));

        // seven minutes into the trip, the trip screen is opened again from the notification
        long start = prefs().getLong(CommonConstants.TRAVEL_TIME, 0);
        assertEquals(System.currentTimeMillis(), start, 60000);
        // Moving the start back by 7 × 60000 ms makes the trip seven minutes old; reopening the
        // screen must then start no second tracking service and keep that start time.
        prefs().edit().putLong(CommonConstants.TRAVEL_TIME, start - 7 * 60000).commit();
        Robolectric.buildActivity(TravelingActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(start - 7 * 60000, prefs().getLong(CommonConstants.TRAVEL_TIME, 0));

        // Ending the trip asks for confirmation, and the main looper is idled so the dialog is
        // shown before its positive button is pressed.
        trip.onEndTravel(null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent bill = nextStarted();
        assertEquals(BillingActivity.class.getName(), bill.getComponent().getClassName());
        // The bill carries the trip time in minutes: (now − (start − 420000 ms)) / 60000 ≈ 7,
        // within 0.1.
        assertEquals(7, bill.getDoubleExtra("travelTime", 0), 0.1);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackerService.ACTION_STOP, stop.getAction());
        // The stop intent is handed to the running service, which must leave the foreground and
        // report "service-completed".
        tracker.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(tracker.get()).isForegroundStopped());
        events.add("service-completed");
        until(() -> SERVER.locationTypes().equals(events));

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, bill).setup().get();
        // The bill is confirmed only once its total is shown.
        until(() -> text(billing, R.id.chargeTotal).length() > 0);
        billing.onConfirm(null);
        EndTravelActivity end = Robolectric.buildActivity(EndTravelActivity.class, awaitStarted()).setup().get();
        settle();
        // The same seven minutes must reach the end screen.
        assertEquals("Travel time: 7 min", text(end, R.id.travelTime));
    }

    @Test
    public void etaCountsDownEachMinuteToWithinFiveAndTheTurnedScreenShowsTheMapAgain() {
        int id = startTrip("358000000002002", 0);
        partner.setEta(id, 7);

        ActivityController<TravelingActivity> controller = Robolectric.buildActivity(TravelingActivity.class).setup();
        TravelingActivity trip = controller.get();
        until(() -> text(trip, R.id.estTime).length() > 0);
        // the minutes left are counted against the server's Date header: 7, or 6 when a second has gone by
        int minutes = text(trip, R.id.estTime).contains("7") ? 7 : 6;
        // Starting at 7, the loop checks 7, 6 and 5; starting at 6, it checks 6 and 5. Each pass
        // advances the main looper by one minute, after which the text must switch to the
        // within-five-minutes form.
        for (; minutes >= 5; minutes--) {
            assertEquals(trip.getString(R.string.eta, minutes), text(trip, R.id.estTime));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        assertEquals(trip.getString(R.string.etaWithin5min), text(trip, R.id.estTime));

        TravelingActivity turned = controller.recreate().get();
        GoogleMap map = ((MapFragment) turned.getFragmentManager().findFragmentById(R.id.id_content)).getMap();
        // An empty marker list yields "" instead of an index error, so the wait keeps retrying
        // until the recreated map has its marker.
        awaitEquals("-6.195026,106.823056", () -> map.getMarkers().isEmpty() ? "" : at(map.getMarkers().get(0).getPosition()));
    }
}
