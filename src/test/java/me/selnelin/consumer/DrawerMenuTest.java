/*
 * Tests each drawer entry on PickLocationActivity by its position, via choose, which returns the
 * intent the entry starts. For a signed-in, verified user the entries run profile, change
 * password, terms page, call us, store page and sign out. Sign-out removes the device id, access
 * token and sign-in flag, and the landing screen then shows four buttons. A guest's entry 3 opens
 * sign-in and removes the device id. A Facebook user has no change-password entry, so the later
 * entries move up by one.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.constant.CommonConstants;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.account;
import static me.selnelin.consumer.AppTestSupport.choose;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.openPickLocation;
import static me.selnelin.consumer.AppTestSupport.openServiceList;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.pickService;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.shownButtons;
import static me.selnelin.consumer.AppTestSupport.signIn;
import static me.selnelin.consumer.AppTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    @Test
    public void eachEntryOfASignedInUserDoesItsAction() throws Exception {
        phone("350000000000801");
        PickLocationActivity activity = signedIn();

        assertEquals(ProfileActivity.class.getName(), choose(activity, 0).getComponent().getClassName());
        assertEquals(ChangePasswordActivity.class.getName(), choose(activity, 1).getComponent().getClassName());
        Intent terms = choose(activity, 2);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms page opens in a browser under the test server's base address.
        assertEquals(SERVER.baseUrl() + "/terms", terms.getDataString());
        assertEquals(CallUsActivity.class.getName(), choose(activity, 3).getComponent().getClassName());
        // The store entry opens the market page for the app's own package.
        assertEquals("market://details?id=me.selnelin.consumer", choose(activity, 4).getDataString());
    }

    @Test
    public void signOutDeletesTheGcmIdClearsTheSessionAndShowsLanding() throws Exception {
        phone("350000000000802");
        PickLocationActivity activity = signedIn();
        // The device id is present after sign-in, so its absence after sign-out is caused by
        // sign-out.
        assertTrue(prefs().contains(CommonConstants.USER_DEVICE_ID));

        Intent landing = choose(activity, 5);
        assertFalse(prefs().contains(CommonConstants.USER_DEVICE_ID));
        assertFalse(prefs().contains(CommonConstants.ACCESS_TOKEN));
        assertFalse(prefs().getBoolean(CommonConstants.ALREADY_SIGN_IN, false));
        // The landing screen is built from the intent sign-out started, as the app would show it.
        LandingActivity shown = Robolectric.buildActivity(LandingActivity.class, landing).setup().get();
        assertEquals(4, shownButtons(shown.findViewById(R.id.landingMainLayout)).size());
    }

    @Test
    public void guestSignInDeletesTheGcmIdAndOpensSignIn() {
        // A guest on the pick-location screen, without signing in.
        PickLocationActivity activity = openPickLocation("350000000000803", 1).get();

        // For a guest, entry 3 is the sign-in entry.
        Intent next = choose(activity, 3);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The default given here is true, so the check passes only if the intent carries
        // fromLanding set to false.
        assertFalse(next.getBooleanExtra("fromLanding", true));
        assertFalse(prefs().contains(CommonConstants.USER_DEVICE_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookUsersHaveNoChangePasswordEntry() throws Exception {
        // commit writes the preferences at once, so the activity built next reads a Facebook
        // session.
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true).putBoolean(CommonConstants.FACEBOOK_LOGIN, true)
                .putString(CommonConstants.ACCESS_TOKEN, token(newEmail(), "secret1", true)).commit();
        // The service extra 1 matches what pickService picks for a signed-in user.
        PickLocationActivity activity = Robolectric.buildActivity(PickLocationActivity.class, new Intent().putExtra("service", 1)).setup().get();

        assertEquals(CallUsActivity.class.getName(), choose(activity, 2).getComponent().getClassName());
        // Five entries, one fewer than the six the signed-in test walks through.
        assertEquals(5, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    /** A signed-in, verified user on the screen the sign-in opens. */
    private static PickLocationActivity signedIn() throws Exception {
        // Sign in, open the service list from the intent sign-in started, then pick service 1.
        return pickService(openServiceList(signIn(account("secret1", true), "secret1")), 1).get();
    }
}
