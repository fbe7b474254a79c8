/*
 * Drives LandingActivity under Robolectric and checks where each starting state leads. With no
 * session it shows the four entry buttons, and a stored session routes the user according to the
 * account's token. A stored SHOW_PAGE value resumes a trip stage, and the cash-trip button signs
 * in as a guest. Each test may prepare shared preferences, then builds the activity with setup()
 * and reads the intent it started through AppTestSupport.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.selnelin.consumer.constant.CommonConstants;

import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openServiceList;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.pickService;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.shownButtons;
import static me.selnelin.consumer.AppTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void signedOutShowsSignInRegisterFacebookAndCashTrip() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        // The labels are compared as a list, so their order matters as well as which ones appear;
        // a signed-out start shows exactly these four.
        assertEquals(Arrays.asList("Sign in", "Register", "Sign in with Facebook", "Book a cash trip without an account"),
                shownButtons(activity.findViewById(R.id.landingMainLayout)));
    }

    @Test
    public void signedInUserIsRoutedByProfileStatus() throws Exception {
        phone("350000000000101");
        // The token's third argument decides the route: false sends the user to
        // VerifyMobileActivity and true sends them to PickServiceActivity.
        assertEquals(VerifyMobileActivity.class.getName(), launchSignedIn(token(newEmail(), "secret1", false)));
        assertEquals(PickServiceActivity.class.getName(), launchSignedIn(token(newEmail(), "secret1", true)));
    }

    @Test
    public void storedShowPageResumesItsStage() {
        Class<?>[] stages = {OrderConfirmActivity.class, WaitingDriverActivity.class, TravelingActivity.class,
                BillingActivity.class, EndTravelActivity.class};
        // SHOW_PAGE values 2 to 6 map onto stages by page - 2, so page 2 resumes
        // OrderConfirmActivity and page 6 resumes EndTravelActivity; each pass builds a new
        // landing screen, and that screen must finish itself.
        for (int page = 2; page <= 6; page++) {
            // commit() writes synchronously, so the value is in place before the activity reads it
            // during setup().
            prefs().edit().putInt(CommonConstants.SHOW_PAGE, page).commit();
            LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

            assertEquals(stages[page - 2].getName(), nextStarted().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void cashTripSignsInAsGuestWithTheGuestMenu() {
        phone("350000000000601");
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        click(activity, R.string.button_cash_trip);

        Intent next = awaitStarted();
        // Signing in as a guest leaves a device id in preferences. The guest drawer ends with Sign
        // in, which the loop below reads row by row from the adapter.
        assertNotNull(prefs().getString(CommonConstants.USER_DEVICE_ID, null));
        PickLocationActivity pick = pickService(openServiceList(next), 1).get();
        ListView drawer = (ListView) pick.findViewById(R.id.left_drawer);
        List<String> menu = new ArrayList<String>();
        // Rows are built through getView with no recycled view, and each one is expected to be a
        // TextView.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            menu.add(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText().toString());
        }
        assertEquals(Arrays.asList("Terms of service", "Call us", "Rate this app", "Sign in"), menu);
    }

    /** Launches with a stored session, as the phone holds it after an earlier sign-in; returns the screen opened. */
    private static String launchSignedIn(String token) {
        // The sign-in flag and the token are both written before the build, because the route is
        // chosen while the activity sets up.
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true).putString(CommonConstants.ACCESS_TOKEN, token).commit();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Intent next = awaitStarted();

        // The landing screen must finish once it has routed the user.
        assertTrue(activity.isFinishing());
        return next.getComponent().getClassName();
    }
}
