/*
 * Tests the change-password screen for a user who has already signed in. save fills the current,
 * new and confirmation fields and presses the save button. A valid change must close the screen
 * and make the new password the one that signs in. A wrong current password must show the server's
 * refusal as the local alert_invalid_old_password text. Blank, mismatched or short new passwords
 * must be caught on the device, with the offending field focused.
 */
package me.selnelin.consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.signIn;
import static me.selnelin.consumer.AppTestSupport.signedIn;
import static me.selnelin.consumer.AppTestSupport.type;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void goodChangeSavesAndCloses() throws Exception {
        // signedIn returns the account's email, which is needed to sign in again with the new
        // password.
        String email = signedIn("350000000001001");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        // secret1 is the account's password here; the next test's secret9 is refused.
        save(activity, "secret1", "secret2", "secret2");
        until(activity::isFinishing);

        // Signing in with secret2 reaches PickServiceActivity, which proves the change was saved
        // on the server.
        assertEquals(PickServiceActivity.class.getName(), signIn(email, "secret2").getComponent().getClassName());
    }

    @Test
    public void wrongCurrentPasswordShowsTheTranslatedServerMessage() throws Exception {
        signedIn("350000000001002");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        save(activity, "secret9", "secret2", "secret2");

        // The alert comes after the server replies, so the test waits for it.
        assertEquals(activity.getString(R.string.alert_invalid_old_password), awaitAlert());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blankMismatchedOrShortPasswordIsCaughtBeforeSaving() throws Exception {
        signedIn("350000000001003");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        // A blank new password is reported first, and focus moves to that field.
        save(activity, "secret1", "", "secret2");
        assertEquals(activity.getString(R.string.all_fields_are_required), alertMessage());
        assertTrue(activity.findViewById(R.id.txtSettingNewPassword).isFocused());
        save(activity, "secret1", "secret2", "secret3");
        assertEquals(activity.getString(R.string.confirm_password_not_match), alertMessage());
        assertTrue(activity.findViewById(R.id.txtSettingConfirmPassword).isFocused());
        // The five-character "short" is refused, while the seven-character secret2 passed in the
        // first test.
        save(activity, "secret1", "short", "short");
        assertEquals(activity.getString(R.string.alert_short_password), alertMessage());
        assertTrue(activity.findViewById(R.id.txtSettingNewPassword).isFocused());
        // None of the three failed attempts closes the screen.
        assertFalse(activity.isFinishing());
    }

    private static void save(ChangePasswordActivity activity, String current, String password, String confirmation) {
        type(activity, R.id.txtSettingOldPassword, current);
        type(activity, R.id.txtSettingNewPassword, password);
        type(activity, R.id.txtSettingConfirmPassword, confirmation);
        // The button is found by its label resource rather than by a view id.
        click(activity, R.string.button_save);
    }
}
