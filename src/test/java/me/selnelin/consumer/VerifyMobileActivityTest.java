/*
 * Robolectric tests of the mobile-number verification screen, each run against the shared SERVER
 * from AppTestSupport. Most tests reach the screen through verifyScreen, which sets the phone's
 * IMEI, signs in with a new account and checks that the sign-in routed to VerifyMobileActivity
 * without setting ALREADY_SIGN_IN. One test reaches the screen instead from LandingActivity with a
 * stored token. Codes are typed and submitted through verify, and the tests check screen alerts,
 * the next started activity and the code the server holds for the account, which changes on resend
 * and on a changed number.
 */
package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.constant.CommonConstants;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.account;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.newMobile;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.signIn;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.token;
import static me.selnelin.consumer.AppTestSupport.type;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyMobileActivityTest {

    @Test
    public void codeFromTheSmsSignsInAndOpensTheServiceList() throws Exception {
        String email = account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000301");

        // The code the server issued for this account is typed, as if read from the SMS.
        verify(activity, SERVER.getVerificationCode(email));

        assertEquals(PickServiceActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(prefs().getBoolean(CommonConstants.ALREADY_SIGN_IN, false));
    }

    @Test
    public void pendingUserAtLaunchVerifiesAndGoesOnToTheServiceList() throws Exception {
        phone("350000000000305");
        String email = newEmail();
        // ALREADY_SIGN_IN set to true with a stored token makes LandingActivity open the
        // verification screen, even though no verification has been done; awaitStarted on the next
        // line returns that screen's intent.
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true)
                .putString(CommonConstants.ACCESS_TOKEN, token(email, "secret1", false)).commit();
        Robolectric.buildActivity(LandingActivity.class).setup();
        VerifyMobileActivity activity = Robolectric.buildActivity(VerifyMobileActivity.class, awaitStarted()).setup().get();

        verify(activity, SERVER.getVerificationCode(email));

        assertEquals(PickServiceActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongOrMissingCodeShowsAnAlert() throws Exception {
        String email = account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000302");

        // An empty code is caught on the screen itself and shows its own string, which
        // alertMessage reads at once without awaiting.
        verify(activity, "");
        assertEquals(activity.getString(R.string.verify_mobile_enter_code), alertMessage());
        // This code is always wrong: it is 111111 when the server's code is 000000, and 000000
        // otherwise, so the server rejects it and its message shows in the alert.
        verify(activity, "000000".equals(SERVER.getVerificationCode(email)) ? "111111" : "000000");
        assertEquals("The verification code is invalid.", awaitAlert());
        // Neither failure may open another screen.
        assertEquals(null, nextStarted());
    }

    @Test
    public void resendMakesANewCode() throws Exception {
        String email = account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000303");
        String first = SERVER.getVerificationCode(email);

        activity.findViewById(R.id.btnResendCode).performClick();

        assertEquals(activity.getString(R.string.verify_mobile_code_sent), awaitAlert());
        // Resend must replace the stored code, so the first code differs from the current one.
        assertNotEquals(first, SERVER.getVerificationCode(email));
    }

    @Test
    public void changedNumberIsRequiredShownAndGetsANewCode() throws Exception {
        String email = account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000304");
        String first = SERVER.getVerificationCode(email);
        String mobile = newMobile();

        activity.findViewById(R.id.btnChangeMobile).performClick();
        // The change screen's intent is kept so that its result can be handed back with the same
        // request.
        Intent request = nextStarted();
        // turned sideways before the new number is typed
        ChangeMobileActivity change = Robolectric.buildActivity(ChangeMobileActivity.class, request).setup().recreate().get();
        type(change, R.id.txtUserDetailMobile, "");
        click(change, R.string.button_change_mobile);
        assertEquals(change.getString(R.string.alert_enter_mobile), alertMessage());
        type(change, R.id.txtUserDetailMobile, mobile);
        click(change, R.string.button_change_mobile);
        // Waits until the change screen finishes, so that its result code and data are set before
        // they are handed back.
        until(change::isFinishing);
        // receiveResult delivers that result to the verification screen as its onActivityResult
        // would receive it.
        shadowOf(activity).receiveResult(request, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        // The screen shows the new number with +62 before it, and the server has issued a fresh
        // code for it.
        assertEquals("+62" + mobile, text(activity, R.id.txtVerifyMobileNumber));
        assertNotEquals(first, SERVER.getVerificationCode(email));
    }

    /** The verification screen, as the sign-in of a pending user opens it. */
    private static VerifyMobileActivity verifyScreen(String email, String imei) {
        phone(imei);
        Intent intent = signIn(email, "secret1");
        // Guards the starting state: a pending user's sign-in must route here and leave
        // ALREADY_SIGN_IN false.
        assertEquals(VerifyMobileActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(prefs().getBoolean(CommonConstants.ALREADY_SIGN_IN, false));
        return Robolectric.buildActivity(VerifyMobileActivity.class, intent).setup().get();
    }

    /**
     * Types the code, which may be empty, into the code field and clicks the verify button; the
     * caller checks the outcome.
     */
    private static void verify(VerifyMobileActivity activity, String code) {
        type(activity, R.id.txtVerifyCode, code);
        activity.findViewById(R.id.btnVerifyCode).performClick();
    }
}
