package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.selnelin.consumer.vo.RegisterVo;

import static me.selnelin.consumer.AppTestSupport.account;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.newMobile;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registersWithCountryFromPickerThenSignsInAndOpensVerification() {
        phone("350000000000201");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        click(landing, R.string.button_register);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, nextStarted()).setup().get();
        String mobile = newMobile();

        activity.findViewById(R.id.txtUserDetailCountryCode).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        fill(activity, newEmail(), mobile, "secret1", "secret1");
        click(activity, R.string.button_register);

        Intent next = awaitStarted();
        assertEquals(VerifyMobileActivity.class.getName(), next.getComponent().getClassName());
        RegisterVo registered = next.getParcelableExtra("registerVo");
        assertEquals("60", registered.getCountryCodeNo());
        assertEquals(mobile, registered.getMobile());
    }

    @Test
    public void eachInvalidInputGivesItsAlertAndFocus() {
        phone("350000000000202");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        fill(activity, "", newMobile(), "secret1", "secret1");
        assertAlert(activity, R.string.all_fields_are_required, R.id.txtUserDetailEmail);
        fill(activity, "ayu.example.com", newMobile(), "secret1", "secret1");
        assertAlert(activity, R.string.invalid_email, R.id.txtUserDetailEmail);
        fill(activity, "ayu@example.com", newMobile(), "secret1", "secret2");
        assertAlert(activity, R.string.confirm_password_not_match, R.id.txtRegConfirmPassword);
        fill(activity, "ayu@example.com", newMobile(), "short", "short");
        assertAlert(activity, R.string.alert_short_password, R.id.txtRegPassword);
        assertEquals(null, nextStarted());
    }

    @Test
    public void takenEmailShowsTheTranslatedServerMessage() throws Exception {
        String email = account("secret1", true);
        phone("350000000000203");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        fill(activity, email, newMobile(), "secret1", "secret1");
        click(activity, R.string.button_register);

        assertEquals(activity.getString(R.string.alert_unique_email), awaitAlert());
        assertEquals(null, nextStarted());
    }

    private static void fill(RegisterActivity activity, String email, String mobile, String password, String confirmation) {
        type(activity, R.id.txtUserDetailFirstName, "Ayu");
        type(activity, R.id.txtUserDetailLastName, "Lestari");
        type(activity, R.id.txtUserDetailEmail, email);
        type(activity, R.id.txtUserDetailMobile, mobile);
        type(activity, R.id.txtRegPassword, password);
        type(activity, R.id.txtRegConfirmPassword, confirmation);
    }

    private static void assertAlert(RegisterActivity activity, int message, int focused) {
        click(activity, R.string.button_register);
        assertEquals(activity.getString(message), alertMessage());
        assertTrue(activity.findViewById(focused).isFocused());
    }
}
