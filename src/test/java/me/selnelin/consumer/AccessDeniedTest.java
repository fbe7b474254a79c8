/*
 * Checks, under Robolectric, that a denied-access alert signs the user out. The first test sends a
 * password change with a revoked token. It expects an alert with the denial text, all preferences
 * cleared, the landing screen started with FLAG_ACTIVITY_CLEAR_TOP and the activity finishing. The
 * second test calls showAlert directly. An ordinary message leaves the user signed in and the
 * screen open, while the denial text as title signs out and finishes.
 */
package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.constant.CommonConstants;

import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccessDeniedTest {

    @Test
    public void deniedRequestSignsOutAndReturnsToLanding() {
        phone("350000000002401");
        // A token is stored so that the request goes out; the denied answer then comes back from
        // the server side of the setup.
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true).putString(CommonConstants.ACCESS_TOKEN, "revoked").commit();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        type(activity, R.id.txtSettingOldPassword, "secret1");
        type(activity, R.id.txtSettingNewPassword, "secret2");
        type(activity, R.id.txtSettingConfirmPassword, "secret2");
        click(activity, R.string.button_save);

        assertEquals(CommonConstants.ACCESS_TOKEN_INVALID, awaitAlert());
        // The preferences must be cleared entirely, not just the sign-in flag.
        assertTrue(prefs().getAll().isEmpty());
        Intent next = nextStarted();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested with a bit mask because other flags may be set as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheDenialTextInTitleOrMessageSignsOut() {
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true).commit();
        CallUsActivity activity = Robolectric.buildActivity(CallUsActivity.class).setup().get();

        // The first call is a control: the user must stay signed in and the activity must keep
        // running.
        activity.showAlert(activity, "Title", "Something else went wrong.");
        assertEquals("Something else went wrong.", alertMessage());
        assertTrue(prefs().getBoolean(CommonConstants.ALREADY_SIGN_IN, false));
        assertFalse(activity.isFinishing());

        // Here the denial text is passed as the title, which shows that it counts in the title as
        // well as in the message.
        activity.showAlert(activity, CommonConstants.ACCESS_TOKEN_INVALID, "");
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
