/*
 * Robolectric tests of the screen shown while a partner comes to the pickup point. Each test
 * places an order from OrderConfirmActivity and reads its id. It then plays the partner's side
 * through SERVER.partner(): accept, position or ETD, pick-up, trip start and arrival, delivering
 * the resulting pushes. The waiting screen is opened from the confirm screen, and each later push
 * reaches it through pause, newIntent with the intent the push started, and resume. Map checks
 * read the GoogleMap held by the MapFragment stub, whose markers stay in the order they were
 * added.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import me.selnelin.consumer.server.Partner;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.at;
import static me.selnelin.consumer.AppTestSupport.awaitEquals;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.deliverPushes;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openWaiting;
import static me.selnelin.consumer.AppTestSupport.orderId;
import static me.selnelin.consumer.AppTestSupport.placeOrder;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaitingDriverActivityTest {
    /**
     * The partner side of the shared server. JUnit makes a new test instance, and so a new field,
     * for each test.
     */
    private final Partner partner = SERVER.partner();

    @Test
    public void showsThePartnerOnTheWayAndStartsTheTrip() {
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001801", 0)).setup();
        settle();
        int id = orderId();
        partner.accept(id);
        partner.setPosition(id, -6.170011, 106.830022);
        deliverPushes();
        ActivityController<WaitingDriverActivity> controller = openWaiting(orderConfirm);
        WaitingDriverActivity waiting = controller.get();

        // Name and plate come from the partner the server assigns. The photo is awaited because it
        // is not visible at once, and it is drawn circular.
        assertEquals("Budi Santoso", text(waiting, R.id.driverName));
        assertEquals("B 1234 TNU", text(waiting, R.id.licensePlate));
        ImageView photo = (ImageView) waiting.findViewById(R.id.driverImg);
        awaitEquals(View.VISIBLE, photo::getVisibility);
        assertTrue(((RoundedBitmapDrawable) photo.getDrawable()).isCircular());
        // No ETD was set in this test, and the screen shows the within-five-minutes text.
        assertEquals(waiting.getString(R.string.etdWithin5min), text(waiting, R.id.estTime));
        GoogleMap map = ((MapFragment) waiting.getFragmentManager().findFragmentById(R.id.id_content)).getMap();
        // The first marker is the pickup point, not the partner position set above.
        assertEquals("-6.175392,106.827153", at(map.getMarkers().get(0).getPosition()));

        ((ViewGroup) waiting.findViewById(R.id.nextBtnSection)).getChildAt(0).performClick();
        // The first button of nextBtnSection adds the partner as the second marker, at the
        // position set above and with the taxi icon. The marker is awaited because the map reaches
        // the screen through a posted callback.
        awaitEquals(2, () -> map.getMarkers().size());
        Marker partnerMarker = map.getMarkers().get(1);
        assertEquals("-6.170011,106.830022", at(partnerMarker.getPosition()));
        assertEquals(R.drawable.taksi_location_manager, partnerMarker.getIcon().getResourceId());

        waiting.findViewById(R.id.btnCall).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Call and SMS both use the partner's number, as tel: and sms: URIs.
        assertEquals(Uri.parse("tel:6281298765432"), call.getData());
        waiting.findViewById(R.id.btnSMS).performClick();
        assertEquals(Uri.parse("sms:6281298765432"), nextStarted().getData());

        // The start button stays hidden until the trip-start push has been delivered.
        assertEquals(View.GONE, waiting.findViewById(R.id.btnStart).getVisibility());
        partner.pickUp(id);
        partner.startTrip(id);
        deliverPushes();
        // Hands the intent that the push started to the running screen, as bringing that screen to
        // the front would.
        controller.pause().newIntent(nextStarted()).resume();
        awaitEquals(View.VISIBLE, () -> waiting.findViewById(R.id.btnStart).getVisibility());
        waiting.findViewById(R.id.btnStart).performClick();
        assertEquals(TravelingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void etdCountsDownEachMinuteToWithinFiveAndStopsWhenThePartnerArrives() {
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001802", 0)).setup();
        settle();
        int id = orderId();
        partner.accept(id);
        partner.setEtd(id, 7);
        deliverPushes();
        ActivityController<WaitingDriverActivity> controller = openWaiting(orderConfirm);
        WaitingDriverActivity waiting = controller.get();

        // the minutes left are counted against the server's Date header: 7, or 6 when a second has gone by
        int minutes = text(waiting, R.id.estTime).contains("7") ? 7 : 6;
        // Checks the text, then lets a minute pass. Starting from 7 it sees 7, 6 and 5, and at 4
        // minutes left the within-five-minutes text. Starting from 6 it checks 6 and 5.
        for (; minutes >= 5; minutes--) {
            assertEquals(waiting.getString(R.string.etd, minutes), text(waiting, R.id.estTime));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        assertEquals(waiting.getString(R.string.etdWithin5min), text(waiting, R.id.estTime));

        partner.arrived(id);
        deliverPushes();
        controller.pause().newIntent(nextStarted()).resume();
        // One more minute after the arrival push shows that the countdown has stopped and does not
        // overwrite the arrived text.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(waiting.getString(R.string.etdArrived), text(waiting, R.id.estTime));

        // turned sideways, the screen is made anew and shows the pickup on its map again
        GoogleMap map = ((MapFragment) controller.recreate().get().getFragmentManager().findFragmentById(R.id.id_content)).getMap();
        // Awaited because the recreated fragment posts its map callback; one marker means only the
        // pickup is drawn.
        awaitEquals(1, () -> map.getMarkers().size());
        // a push for another order brings the screen to the front: that order is the one loaded
        controller.pause().newIntent(new Intent(context(), WaitingDriverActivity.class).putExtra("sales_order_id", id + 1)).resume();
        settle();
        assertEquals(id + 1, orderId());
    }
}
