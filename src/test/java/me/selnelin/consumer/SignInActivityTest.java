package me.selnelin.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Test
    public void rightPasswordReachesPickLocationAndClosesLanding() throws Exception {
        String email = account("password1", true);
        phone("350000000000401");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        click(landing, R.string.button_sign_in);
        Intent signInIntent = nextStarted();
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup();

        Intent next = fillAndSignIn(controller.get(), email, "password1");
        controller.pause().stop();
        shadowOf(landing).receiveResult(signInIntent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());

        assertEquals(PickLocationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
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

        assertEquals(activity.getString(R.string.alert_login_fail), awaitAlert());
        assertEquals(null, nextStarted());
    }

    @Test
    public void blankOrMalformedEmailIsCaughtBeforeAnyRequest() {
        phone("350000000000404");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        type(activity, R.id.txtSignInPassword, "password1");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(activity.getString(R.string.all_fields_are_required), alertMessage());
        assertTrue(activity.findViewById(R.id.txtSignInEmail).isFocused());

        type(activity, R.id.txtSignInEmail, "someone.example.com");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(activity.getString(R.string.invalid_email), alertMessage());
    }

    @Test
    public void forgotPasswordLinkOpensForgotPassword() {
        phone("350000000000405");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        activity.findViewById(R.id.btnForgotPassword).performClick();

        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers for the account tests

    /** Types the email and password, signs in and returns the screen the app opens next. */
    static Intent fillAndSignIn(SignInActivity activity, String email, String password) {
        type(activity, R.id.txtSignInEmail, email);
        type(activity, R.id.txtSignInPassword, password);
        activity.findViewById(R.id.btnSignIn).performClick();
        return awaitStarted();
    }

    /** Signs in on the sign-in screen, as a user does; returns the screen the app opens next. */
    static Intent signIn(String email, String password) {
        return fillAndSignIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), email, password);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown button that carries the text. */
    static void click(Activity activity, int text) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertTrue(button != null);
        button.performClick();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the app to answer with a new screen, and returns it. */
    static Intent awaitStarted() {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** Waits for the app to answer with an alert (the loading dialog gone), and returns its message. */
    static String awaitAlert() {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return alertMessage();
    }

    /** The message of the alert shown last, or null. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "." + SEQ.incrementAndGet() + "@example.com";
    }

    /** A mobile number no other account holds. */
    static String newMobile() {
        return String.format("8%06d%03d", System.currentTimeMillis() % 1000000, SEQ.incrementAndGet() % 1000);
    }

    /** Makes an account at the server, as an earlier run of the app would have; returns its email. */
    static String account(String password, boolean verified) throws Exception {
        String email = newEmail();
        token(email, password, verified);
        return email;
    }

    /** Makes an account at the server and returns an access token of it. */
    static String token(String email, String password, boolean verified) throws Exception {
        Properties config = new Properties();
        config.load(context().getAssets().open("serverconfig.properties"));
        call("POST", config.getProperty("urlEPRegister"), null, "first_name=Ayu&last_name=Lestari&country_code=62&mobile="
                + newMobile() + "&email=" + email + "&password=" + password + "&password_confirmation=" + password);
        String token = new JSONObject(call("POST", config.getProperty("urlEPSignIn"), null, "grant_type=password&client_id="
                + config.getProperty("clientId") + "&client_secret=" + config.getProperty("clientSecret")
                + "&username=" + email + "&password=" + password)).getString("access_token");
        if (verified) {
            call("PUT", config.getProperty("urlEPVerifyMobile") + "/" + SERVER.getVerificationCode(email), token, "");
        }
        return token;
    }

    private static String call(String method, String path, String token, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertFalse(path + " answered " + connection.getResponseCode(), connection.getResponseCode() >= 400);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
