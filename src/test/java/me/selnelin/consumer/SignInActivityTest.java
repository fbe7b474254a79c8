/*
 * Tests the sign-in screen. The right password must lead to the service list and close both
 * sign-in and the landing screen that opened it. A wrong password must get the login-fail alert,
 * and blank or malformed emails must be stopped with an alert and focus. The forgot-password link
 * must open its own screen.
 */
package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static me.selnelin.consumer.AppTestSupport.account;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.fillAndSignIn;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openServiceList;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void rightPasswordOpensTheServiceListAndClosesLanding() throws Exception {
        // account returns the email of a new account whose password is the first argument.
        String email = account("password1", true);
        phone("350000000000401");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Sign-in is started from landing so that landing can later receive its result.
        click(landing, R.string.button_sign_in);
        Intent signInIntent = nextStarted();
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup();

        Intent next = fillAndSignIn(controller.get(), email, "password1");
        // The sign-in screen is paused and stopped, then its result code and intent are delivered
        // to landing by hand through receiveResult.
        controller.pause().stop();
        shadowOf(landing).receiveResult(signInIntent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());

        openServiceList(next);
        assertTrue(controller.get().isFinishing());
        // Landing must be finishing once it has received the result.
        assertTrue(landing.isFinishing());
    }

    @Test
    public void wrongPasswordShowsLoginFailAlert() throws Exception {
        String email = account("password1", true);
        phone("350000000000403");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        type(activity, R.id.txtSignInEmail, email);
        type(activity, R.id.txtSignInPassword, "password2");
        activity.findViewById(R.id.btnSignIn).performClick();

        // The wrong-password alert is awaited, unlike the input checks below, which are read at
        // once; no screen may be started.
        assertEquals(activity.getString(R.string.alert_login_fail), awaitAlert());
        assertEquals(null, nextStarted());
    }

    @Test
    public void blankOrMalformedEmailIsCaughtBeforeAnyRequest() {
        phone("350000000000404");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        type(activity, R.id.txtSignInPassword, "password1");
        activity.findViewById(R.id.btnSignIn).performClick();
        // With only a password typed, the email is reported as required and takes the focus, and
        // the alert is read straight away with no wait.
        assertEquals(activity.getString(R.string.all_fields_are_required), alertMessage());
        assertTrue(activity.findViewById(R.id.txtSignInEmail).isFocused());

        type(activity, R.id.txtSignInEmail, "someone.example.com");
        activity.findViewById(R.id.btnSignIn).performClick();
        // An address without @ gets the invalid-email alert instead.
        assertEquals(activity.getString(R.string.invalid_email), alertMessage());
    }

    @Test
    public void forgotPasswordLinkOpensForgotPassword() {
        phone("350000000000405");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        activity.findViewById(R.id.btnForgotPassword).performClick();

        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
