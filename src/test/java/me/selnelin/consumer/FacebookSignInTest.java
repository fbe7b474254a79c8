/*
 * Tests Facebook sign-in from the landing screen. requestInfoScreen logs out of Facebook, presses
 * the Facebook button and expects a new user to be sent to FacebookRequestInfoActivity. The first
 * test fills the form with a fresh email and mobile and verifies the mobile with the server's
 * code. It then reaches the service list with the Facebook flag stored, signs out, and checks that
 * a second Facebook sign-in goes straight to the service list. The second test checks that going
 * back from the form ends the Facebook session.
 */
package me.selnelin.consumer;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.constant.CommonConstants;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.choose;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.newMobile;
import static me.selnelin.consumer.AppTestSupport.openServiceList;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.pickService;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void unknownUserCompletesTheFormVerifiesAndIsKnownAtTheNextSignIn() {
        FacebookRequestInfoActivity activity = requestInfoScreen("350000000000701");

        type(activity, R.id.txtUserDetailFirstName, "Budi");
        type(activity, R.id.txtUserDetailLastName, "Santoso");
        // The email is kept because the server's verification code is looked up by it.
        String email = newEmail();
        type(activity, R.id.txtUserDetailEmail, email);
        type(activity, R.id.txtUserDetailMobile, newMobile());
        click(activity, R.string.button_save);

        Intent next = awaitStarted();
        assertEquals(VerifyMobileActivity.class.getName(), next.getComponent().getClassName());
        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class, next).setup().get();
        // The server's code for this email is typed in, as the user would type it from the
        // message.
        type(verify, R.id.txtVerifyCode, SERVER.getVerificationCode(email));
        verify.findViewById(R.id.btnVerifyCode).performClick();
        PickLocationActivity places = pickService(openServiceList(awaitStarted()), 1).get();
        // The Facebook flag is set by this point, which is what shortens this user's drawer.
        assertTrue(prefs().getBoolean(CommonConstants.FACEBOOK_LOGIN, false));

        // signed out, the same Facebook user signs in again: known now, so no form
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, choose(places, 4)).setup().get();
        landing.findViewById(R.id.btnFacebook).performClick();
        // The service list opens at once, so the form was skipped for the now-known user.
        openServiceList(awaitStarted());
    }

    @Test
    public void backLogsOutOfFacebook() {
        FacebookRequestInfoActivity activity = requestInfoScreen("350000000000702");
        // The Facebook token exists before going back, so its absence afterwards comes from
        // onBackPressed.
        assertNotNull(AccessToken.getCurrentAccessToken());

        activity.onBackPressed();

        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(activity.isFinishing());
    }

    /** Signs in with Facebook on the landing screen; a new Facebook user is asked for the profile. */
    private static FacebookRequestInfoActivity requestInfoScreen(String imei) {
        // Logging out first means each test starts without a current Facebook token.
        LoginManager.getInstance().logOut();
        phone(imei);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btnFacebook).performClick();

        Intent next = awaitStarted();
        assertEquals(FacebookRequestInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FacebookRequestInfoActivity.class, next).setup().get();
    }
}
