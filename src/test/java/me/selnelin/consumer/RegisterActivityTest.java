/*
 * Covers sign-up. The country picked in a dialog must carry through the payment page into the
 * registration data handed to mobile verification. Each invalid input must raise its own alert,
 * move the focus to the field at fault and start nothing.
 */
package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.selnelin.consumer.vo.RegisterVo;

import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.fillRegister;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.newMobile;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openRegister;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registersWithCountryFromPickerThroughThePaymentPageThenOpensVerification() {
        RegisterActivity activity = openRegister("350000000000201");
        String mobile = newMobile();

        activity.findViewById(R.id.txtUserDetailCountryCode).performClick();
        settle();
        // Item 1 of the country dialog must come out as "Malaysia" on the payment page and as
        // country code "60" in the registration data below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        fillRegister(activity, newEmail(), mobile, "secret1", "secret1");
        click(activity, R.string.button_register);

        // Register does not go straight to verification: it first starts the payment page, whose
        // own register button continues the flow.
        Intent paymentPage = nextStarted();
        assertEquals(PaymentActivity.class.getName(), paymentPage.getComponent().getClassName());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, paymentPage).setup().get();
        assertEquals("Malaysia", text(payment, R.id.txtPayCountryCode));
        click(payment, R.string.button_register);

        // Unlike the payment page, the verification screen is awaited; its registerVo extra must
        // carry the picked country code and the typed mobile.
        Intent next = awaitStarted();
        assertEquals(VerifyMobileActivity.class.getName(), next.getComponent().getClassName());
        RegisterVo registered = next.getParcelableExtra("registerVo");
        assertEquals("60", registered.getCountryCodeNo());
        assertEquals(mobile, registered.getMobile());
    }

    @Test
    public void eachInvalidInputGivesItsAlertAndFocus() {
        // the form, turned sideways before it is filled
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, openRegister("350000000000202").getIntent())
                .setup().recreate().get();

        // Each case takes a fresh mobile and changes one input: an empty email, an email without
        // @, unequal passwords, then a five-character password.
        fillRegister(activity, "", newMobile(), "secret1", "secret1");
        assertAlert(activity, R.string.all_fields_are_required, R.id.txtUserDetailEmail);
        fillRegister(activity, "ayu.example.com", newMobile(), "secret1", "secret1");
        assertAlert(activity, R.string.invalid_email, R.id.txtUserDetailEmail);
        fillRegister(activity, "ayu@example.com", newMobile(), "secret1", "secret2");
        assertAlert(activity, R.string.confirm_password_not_match, R.id.txtRegConfirmPassword);
        fillRegister(activity, "ayu@example.com", newMobile(), "short", "short");
        assertAlert(activity, R.string.alert_short_password, R.id.txtRegPassword);
        // None of the four rejected attempts starts another screen.
        assertEquals(null, nextStarted());
    }

    /**
     * Presses register, then checks both the alert text and which field holds the focus.
     */
    private static void assertAlert(RegisterActivity activity, int message, int focused) {
        click(activity, R.string.button_register);
        assertEquals(activity.getString(message), alertMessage());
        assertTrue(activity.findViewById(focused).isFocused());
    }
}
