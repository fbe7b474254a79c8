/*
 * Tests the profile screen against the test server. It must load the signed-in user's details, and
 * saving an edited name must close the screen. A changed mobile number must go through the
 * verification screen and back, and a blank first name or malformed email must get an alert before
 * anything is saved. Each test signs in first and opens the screen through profile(), which waits
 * for the loaded email so that no check sees an empty form.
 */
package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.newMobile;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.signedIn;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.type;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void loadsTheProfileAndSavesOtherEdits() throws Exception {
        // signedIn returns the account email, which the loaded form must show in its email field.
        String email = signedIn("350000000000901");
        ProfileActivity activity = profile();

        assertEquals("Ayu", text(activity, R.id.txtUserDetailFirstName));
        assertEquals("Lestari", text(activity, R.id.txtUserDetailLastName));
        assertEquals(email, text(activity, R.id.txtUserDetailEmail));
        assertEquals("62", text(activity, R.id.txtUserDetailCountryCode));
        type(activity, R.id.txtUserDetailLastName, "Wijaya");
        click(activity, R.string.button_save);
        until(activity::isFinishing);

        // Saving a plain name change starts no other screen, and a freshly opened profile screen
        // shows the new last name, so the change outlived the first screen.
        assertEquals(null, nextStarted());
        assertEquals("Wijaya", text(profile(), R.id.txtUserDetailLastName));
    }

    @Test
    public void newMobileOpensVerificationThatReturnsToTheProfile() throws Exception {
        String email = signedIn("350000000000902");
        ProfileActivity activity = profile();
        String mobile = newMobile();

        type(activity, R.id.txtUserDetailMobile, mobile);
        click(activity, R.string.button_save);

        Intent next = awaitStarted();
        assertEquals(VerifyMobileActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VerifyMobileActivity> verify = Robolectric.buildActivity(VerifyMobileActivity.class, next);
        // The verify screen is marked as not being the task root before setup, as it would be when
        // opened on top of the profile.
        shadowOf(verify.get()).setIsTaskRoot(false);
        verify.setup();
        // The code is read from the server for this email, so the test types exactly the code that
        // was issued.
        type(verify.get(), R.id.txtVerifyCode, SERVER.getVerificationCode(email));
        verify.get().findViewById(R.id.btnVerifyCode).performClick();
        until(verify.get()::isFinishing);
        // After verifying, nothing new is started and the profile stays open underneath.
        assertEquals(null, nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blankNameOrBadEmailIsCaughtBeforeSaving() throws Exception {
        signedIn("350000000000903");
        ProfileActivity activity = profile();

        // A single space counts as blank: it gets the required-fields alert, and the focus moves
        // to the first name.
        type(activity, R.id.txtUserDetailFirstName, " ");
        click(activity, R.string.button_save);
        assertEquals(activity.getString(R.string.all_fields_are_required), alertMessage());
        assertTrue(activity.findViewById(R.id.txtUserDetailFirstName).isFocused());
        type(activity, R.id.txtUserDetailFirstName, "Ayu");
        type(activity, R.id.txtUserDetailEmail, "ayu.example.com");
        click(activity, R.string.button_save);
        assertEquals(activity.getString(R.string.invalid_email), alertMessage());
        // Neither failed check closes the screen.
        assertFalse(activity.isFinishing());
    }

    private static ProfileActivity profile() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A non-empty email field is taken as the sign that the profile has loaded.
        until(() -> !text(activity, R.id.txtUserDetailEmail).isEmpty());
        return activity;
    }
}
