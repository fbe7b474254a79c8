/*
 * Tests the forgot-password screen. A known email gets the reset message, and pressing OK starts
 * the landing screen and closes this one. The password the server mailed then signs in. Empty and
 * malformed emails are caught on the device, and an unknown email shows the server's own message,
 * with no screen started.
 */
package me.selnelin.consumer;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.account;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.signIn;
import static me.selnelin.consumer.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void knownEmailGetsTheResetMessageAndANewPasswordByMail() throws Exception {
        // account creates a verified account with password secret1 and returns its email.
        String email = account("secret1", true);
        phone("350000000000501");
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        type(activity, R.id.txtForgotPasswordEmail, email);
        click(activity, R.string.button_reset_password);
        // The reset message comes after the server replies, so the test waits for it.
        assertEquals(activity.getString(R.string.msg_reset_password), awaitAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click be handled before the started intent is checked.
        settle();

        assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // the mail gives a new password, which signs in
        assertEquals(PickServiceActivity.class.getName(), signIn(email, SERVER.getPassword(email)).getComponent().getClassName());
    }

    @Test
    public void emptyMalformedOrUnknownEmailGivesItsAlert() {
        phone("350000000000502");
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        click(activity, R.string.button_reset_password);
        assertEquals(activity.getString(R.string.alert_enter_email), alertMessage());
        // The empty field is reported with focus moved to it, before any request is made.
        assertTrue(activity.findViewById(R.id.txtForgotPasswordEmail).isFocused());
        // An address with no dot after the @ is refused on the device.
        type(activity, R.id.txtForgotPasswordEmail, "ayu@example");
        click(activity, R.string.button_reset_password);
        assertEquals(activity.getString(R.string.invalid_email), alertMessage());
        type(activity, R.id.txtForgotPasswordEmail, newEmail());
        click(activity, R.string.button_reset_password);
        // The server's text is shown as it arrives, not replaced by a local string.
        assertEquals("We can't find a user with that e-mail address.", awaitAlert());
        // No screen is started after a failed reset.
        assertEquals(null, nextStarted());
    }
}
