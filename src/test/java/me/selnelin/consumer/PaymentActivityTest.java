/*
 * Covers the card step of registration. paymentPage fills the register form with a new mobile
 * number and builds PaymentActivity from the intent that the form's Register button starts.
 * assertCardAlert types all four card fields, presses Register, and checks both the alert text and
 * which field gets focus. Each bad field is tried alone, with the other fields valid. An email
 * that is already in use shows the email-or-mobile alert and starts nothing.
 */
package me.selnelin.consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static me.selnelin.consumer.AppTestSupport.account;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitAlert;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.click;
import static me.selnelin.consumer.AppTestSupport.fillRegister;
import static me.selnelin.consumer.AppTestSupport.newEmail;
import static me.selnelin.consumer.AppTestSupport.newMobile;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openRegister;
import static me.selnelin.consumer.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Test
    public void eachBadCardFieldGivesItsAlertThenAValidCardRegisters() {
        PaymentActivity activity = paymentPage("350000000002302", newEmail());
        // The year field takes two digits, the current year minus 2000, so next year is year + 1
        // and last year is year - 1; the month is 1-based, hence the + 1 on Calendar.MONTH.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2000;
        String thisMonth = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);

        assertCardAlert(activity, "4111111111111112", "12", "" + (year + 1), "123", R.string.invalid_credit_card_no, R.id.txtPayCreditCardNo);
        assertCardAlert(activity, "4111111111111111", "13", "" + (year + 1), "123", R.string.invalid_month, R.id.txtPayMonth);
        assertCardAlert(activity, "4111111111111111", "12", "" + (year - 1), "123", R.string.invalid_year, R.id.txtPayYear);
        // The current month in the current year is rejected as a date, and focus goes to the month
        // field.
        assertCardAlert(activity, "4111111111111111", thisMonth, "" + year, "123", R.string.invalid_date, R.id.txtPayMonth);
        // A 15-digit card with a three-digit CVV gives the CVV alert. The next step types a
        // four-digit CVV into the same form, which then passes.
        assertCardAlert(activity, "378282246310005", "12", "" + (year + 1), "123", R.string.invalid_cvv, R.id.txtPayCVV);
        // None of the card alerts may start another screen.
        assertEquals(null, nextStarted());

        type(activity, R.id.txtPayCVV, "1234");
        click(activity, R.string.button_register);
        assertEquals(VerifyMobileActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void takenEmailGivesTheInvalidEmailOrMobileAlert() throws Exception {
        PaymentActivity activity = paymentPage("350000000002303", account("secret1", true));

        click(activity, R.string.button_register);

        assertEquals(activity.getString(R.string.invalid_email_mobile), awaitAlert());
        assertEquals(null, nextStarted());
    }

    /** The payment page as the register form opens it for a new user with this email. */
    private static PaymentActivity paymentPage(String imei, String email) {
        RegisterActivity register = openRegister(imei);
        fillRegister(register, email, newMobile(), "secret1", "secret1");
        click(register, R.string.button_register);
        // nextStarted() is the intent that the Register button just started, so the payment page
        // receives the form's data from it.
        return Robolectric.buildActivity(PaymentActivity.class, nextStarted()).setup().get();
    }

    private static void assertCardAlert(PaymentActivity activity, String card, String month, String year, String cvv,
            int message, int focused) {
        type(activity, R.id.txtPayCreditCardNo, card);
        type(activity, R.id.txtPayMonth, month);
        type(activity, R.id.txtPayYear, year);
        type(activity, R.id.txtPayCVV, cvv);
        click(activity, R.string.button_register);
        assertEquals(activity.getString(message), alertMessage());
        assertTrue(activity.findViewById(focused).isFocused());
    }
}
