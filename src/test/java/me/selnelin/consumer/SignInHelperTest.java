/*
 * Checks what happens when a stored access token cannot fetch a profile. The helper must keep the
 * token at first, then remove it, starting nothing. A landing screen with a remembered sign-in
 * must show the insert-failed alert and close only after its OK button.
 */
package me.selnelin.consumer;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.SignInHelper;

import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInHelperTest {

    @Test
    public void tokenWhoseProfileCannotBeReadIsNotKept() {
        phone("350000000000411");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        new SignInHelper(activity, "revoked", false).requiredVerifyMobile();
        // The token is stored as soon as the helper is called; the wait below passes once it has
        // been removed again.
        assertTrue(prefs().contains(CommonConstants.ACCESS_TOKEN));
        until(() -> !prefs().contains(CommonConstants.ACCESS_TOKEN));

        settle();
        assertNull(nextStarted());
    }

    @Test
    public void storedSessionThatFailsShowsInsertFailedAndOkClosesLanding() {
        phone("350000000000412");
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true).putString(CommonConstants.ACCESS_TOKEN, "revoked").commit();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertEquals(activity.getString(R.string.insert_failed), awaitAlert());
        // The alert neither starts another screen nor finishes landing by itself; only pressing
        // its positive button does.
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }
}
