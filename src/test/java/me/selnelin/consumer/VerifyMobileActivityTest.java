package me.selnelin.consumer;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.constant.CommonConstants;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.until;
import static me.selnelin.consumer.SignInActivityTest.alertMessage;
import static me.selnelin.consumer.SignInActivityTest.awaitAlert;
import static me.selnelin.consumer.SignInActivityTest.awaitStarted;
import static me.selnelin.consumer.SignInActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyMobileActivityTest {

    @Test
    public void codeFromTheSmsSignsInAndOpensPickLocation() throws Exception {
        String email = SignInActivityTest.account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000301");

        verify(activity, SERVER.getVerificationCode(email));

        assertEquals(PickLocationActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(context().getSharedPreferences(CommonConstants.PREF_USER, 0).getBoolean(CommonConstants.ALREADY_SIGN_IN, false));
    }

    @Test
    public void pendingUserAtLaunchVerifiesAndGoesOnToPickLocation() throws Exception {
        phone("350000000000305");
        String email = SignInActivityTest.newEmail();
        LandingActivityTest.prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true)
                .putString(CommonConstants.ACCESS_TOKEN, SignInActivityTest.token(email, "secret1", false)).commit();
        Robolectric.buildActivity(LandingActivity.class).setup();
        VerifyMobileActivity activity = Robolectric.buildActivity(VerifyMobileActivity.class, awaitStarted()).setup().get();

        verify(activity, SERVER.getVerificationCode(email));

        assertEquals(PickLocationActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongOrMissingCodeShowsAnAlert() throws Exception {
        String email = SignInActivityTest.account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000302");

        verify(activity, "");
        assertEquals(activity.getString(R.string.verify_mobile_enter_code), alertMessage());
        verify(activity, "000000".equals(SERVER.getVerificationCode(email)) ? "111111" : "000000");
        assertEquals("The verification code is invalid.", awaitAlert());
        assertEquals(null, nextStarted());
    }

    @Test
    public void resendMakesANewCode() throws Exception {
        String email = SignInActivityTest.account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000303");
        String first = SERVER.getVerificationCode(email);

        activity.findViewById(R.id.btnResendCode).performClick();

        assertEquals(activity.getString(R.string.verify_mobile_code_sent), awaitAlert());
        assertNotEquals(first, SERVER.getVerificationCode(email));
    }

    @Test
    public void changedNumberIsRequiredShownAndGetsANewCode() throws Exception {
        String email = SignInActivityTest.account("secret1", false);
        VerifyMobileActivity activity = verifyScreen(email, "350000000000304");
        String first = SERVER.getVerificationCode(email);
        String mobile = SignInActivityTest.newMobile();

        activity.findViewById(R.id.btnChangeMobile).performClick();
        Intent request = nextStarted();
        ChangeMobileActivity change = Robolectric.buildActivity(ChangeMobileActivity.class, request).setup().get();
        type(change, R.id.txtUserDetailMobile, "");
        SignInActivityTest.click(change, R.string.button_change_mobile);
        assertEquals(change.getString(R.string.alert_enter_mobile), alertMessage());
        type(change, R.id.txtUserDetailMobile, mobile);
        SignInActivityTest.click(change, R.string.button_change_mobile);
        until(change::isFinishing);
        shadowOf(activity).receiveResult(request, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        assertEquals("+62" + mobile, ((TextView) activity.findViewById(R.id.txtVerifyMobileNumber)).getText().toString());
        assertNotEquals(first, SERVER.getVerificationCode(email));
        verify(activity, SERVER.getVerificationCode(email));
        assertEquals(PickLocationActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    /** The verification screen, as the sign-in of a pending user opens it. */
    private static VerifyMobileActivity verifyScreen(String email, String imei) {
        phone(imei);
        Intent intent = SignInActivityTest.signIn(email, "secret1");
        assertEquals(VerifyMobileActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(context().getSharedPreferences(CommonConstants.PREF_USER, 0).getBoolean(CommonConstants.ALREADY_SIGN_IN, false));
        return Robolectric.buildActivity(VerifyMobileActivity.class, intent).setup().get();
    }

    private static void verify(VerifyMobileActivity activity, String code) {
        type(activity, R.id.txtVerifyCode, code);
        activity.findViewById(R.id.btnVerifyCode).performClick();
    }
}
