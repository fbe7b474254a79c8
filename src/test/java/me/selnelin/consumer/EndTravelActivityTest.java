/*
 * Tests the review screen that follows a completed trip. openAfterTrip has a partner complete a
 * started trip and then builds EndTravelActivity. Submitting without a comment only raises an
 * alert. With a rating and a comment, submit removes the local order id and page marker and starts
 * the landing screen. Skip ends the same way, without a rating.
 */
package me.selnelin.consumer;

import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.startTrip;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EndTravelActivityTest {

    @Test
    public void sendsTheRatingWithItsCommentAndClosesTheOrder() {
        EndTravelActivity end = openAfterTrip("358000000002201");

        // No comment has been entered, so submit stops at the alert.
        end.findViewById(R.id.btnEndSubmit).performClick();
        assertEquals(end.getString(R.string.alert_enter_comment), alertMessage());

        ((RatingBar) end.findViewById(R.id.rating)).setRating(4);
        ((EditText) end.findViewById(R.id.txtRateComment)).setText("Friendly and on time");
        end.findViewById(R.id.btnEndSubmit).performClick();

        // Submit waits on the server before clearing, so the test polls for it.
        until(() -> !prefs().contains("order id"));
        assertFalse(prefs().contains("show page"));
        assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void skipClosesTheOrderToo() {
        EndTravelActivity end = openAfterTrip("358000000002202");

        end.onSkip(null);

        // Skip is checked without waiting, so it clears the order straight away.
        assertFalse(prefs().contains("order id"));
        assertFalse(prefs().contains("show page"));
        assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens the review screen as BillingActivity's OK does, once the trip is completed. */
    private static EndTravelActivity openAfterTrip(String imei) {
        // startTrip returns the order id that the partner then completes.
        SERVER.partner().complete(startTrip(imei, 0));
        EndTravelActivity end = Robolectric.buildActivity(EndTravelActivity.class).setup().get();
        // The page marker holds 6 at this point, so its removal in each test is a real change.
        assertEquals(6, prefs().getInt("show page", 0));
        return end;
    }
}
