/*
 * Tests the payment summary shown before an order is placed. The card list must show each fee line
 * and the total. Confirming must place a pending order whose total due matches the shown total,
 * and cancelling the confirm dialog must place none. Only the third pay-by choice may show the PIN
 * section.
 */
package me.selnelin.consumer;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openSettlePayment;
import static me.selnelin.consumer.AppTestSupport.orderId;
import static me.selnelin.consumer.AppTestSupport.placeOrder;
import static me.selnelin.consumer.AppTestSupport.pressBottomButton;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class SettlePaymentActivityTest {

    @Test
    public void feesOptionLinesTipsAndTotalAreShownAndConfirmPlacesTheOrder() {
        SettlePaymentActivity activity = openSettlePayment("356938035643840");
        // The amounts add up to the total: 23.000 + 5.000 + 10.000 + 0 + 2.000 = 40.000.
        assertEquals(Arrays.asList("Service fees", "Rp 23.000", "Number of passengers", "Rp 5.000", "Porterage", "Rp 10.000",
                "Speaking language - Indonesian", "Rp 0", "Rp 2.000", "Rp 40.000", "Payment", "Cash"),
                shownTexts(activity.findViewById(R.id.settlePaymentCardList)));

        Intent confirm = placeOrder(activity);

        assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        int orderId = orderId();
        assertEquals("pending", SERVER.orderStatus(orderId));
        // The partner's view of the order must carry the same 40000 total; the JSON number is
        // widened to double before comparing.
        assertEquals(40000.0, ((Number) SERVER.partner().orderJson(orderId).get("total_due")).doubleValue(), 0);
    }

    @Test
    public void cancelInTheConfirmDialogPlacesNoOrder() {
        SettlePaymentActivity activity = openSettlePayment("356938035643841");
        // The newest order id is noted first, so an unchanged id after cancelling shows that no
        // order reached the server.
        int lastOrder = SERVER.lastOrderId();

        pressBottomButton(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        assertEquals(lastOrder, SERVER.lastOrderId());
        assertNull(nextStarted());
    }

    @Test
    public void onlyTheThirdPaymentMethodAsksForAPin() {
        SettlePaymentActivity activity = openSettlePayment("356938035643842");
        Spinner payBy = (Spinner) activity.findViewById(R.id.spinPayBy);
        View pinSection = activity.findViewById(R.id.serviceFeesPinSection);

        // Index 2 is the third payment method; settle runs after each selection so its effect is
        // applied before the visibility is checked.
        payBy.setSelection(2);
        settle();
        assertEquals(View.VISIBLE, pinSection.getVisibility());
        ((EditText) activity.findViewById(R.id.txtPin)).setText("1234");
        // With a PIN typed, its label still shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblPin).getVisibility());
        // Going back to the second method hides the whole section again.
        payBy.setSelection(1);
        settle();
        assertEquals(View.GONE, pinSection.getVisibility());
    }
}
