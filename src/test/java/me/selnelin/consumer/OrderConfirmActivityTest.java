/*
 * Follows an order on OrderConfirmActivity against the fake SERVER. open(...) places an order
 * through the settle-payment screen and builds the confirmation screen from that intent. A
 * no-partner push is replayed into the same controller with newIntent to raise the busy dialog:
 * its positive button keeps the order pending and its negative button cancels it. The screen's own
 * cancel button also cancels, after a confirm dialog. A status past pending opens
 * WaitingDriverActivity on resume, and a new intent carrying another order id switches the loaded
 * order.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.awaitStarted;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.deliverPushes;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openSettlePayment;
import static me.selnelin.consumer.AppTestSupport.orderId;
import static me.selnelin.consumer.AppTestSupport.placeOrder;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class OrderConfirmActivityTest {

    @Test
    public void pendingOrderWaitsDraftOffersKeepWaitingAndCancelEndsTheOrder() {
        ActivityController<OrderConfirmActivity> controller = open("356938035643850");
        OrderConfirmActivity activity = controller.get();
        int orderId = orderId();
        // A newly placed order starts no other screen and keeps its cancel button hidden until the
        // user chooses to keep waiting.
        assertNull(nextStarted());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancelOrder).getVisibility());

        AlertDialog busy = noPartner(controller, orderId);
        busy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Keeping the order waiting leaves it pending on the server and reveals the cancel button.
        until(() -> "pending".equals(SERVER.orderStatus(orderId)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancelOrder).getVisibility());

        activity.findViewById(R.id.btnCancelOrder).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to cancel this order?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling returns to LandingActivity, clears the stored order id and marks the order
        // consumer-canceled on the server.
        assertLanding(awaitStarted());
        assertEquals("consumer-canceled", SERVER.orderStatus(orderId));
    }

    @Test
    public void placeLaterCancelsTheOrderAndReturnsToTheLandingScreen() {
        ActivityController<OrderConfirmActivity> controller = open("356938035643851");
        int orderId = orderId();

        // The busy dialog's negative button is the place-later choice, and it cancels the order
        // just as the cancel button does.
        noPartner(controller, orderId).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertLanding(awaitStarted());
        assertEquals("consumer-canceled", SERVER.orderStatus(orderId));
    }

    @Test
    public void aStatusPastPendingOpensWaitingDriver() {
        ActivityController<OrderConfirmActivity> controller = open("356938035643852");
        int orderId = orderId();
        SERVER.partner().accept(orderId);
        // Pushes are taken off before the pause and resume, so the resume alone must notice the
        // accepted status and open WaitingDriverActivity for the same order.
        SERVER.takePushes();

        controller.pause().resume();

        Intent waiting = awaitStarted();
        assertEquals(WaitingDriverActivity.class.getName(), waiting.getComponent().getClassName());
        assertEquals(orderId, waiting.getIntExtra("sales_order_id", 0));

        // a push for another order brings the screen to the front: that order is the one loaded
        controller.pause().newIntent(new Intent(context(), OrderConfirmActivity.class).putExtra("sales_order_id", orderId + 1)).resume();
        settle();
        assertEquals(orderId + 1, orderId());
    }

    /** The confirmation screen as a placed order opens it. */
    static ActivityController<OrderConfirmActivity> open(String imei) {
        Intent intent = placeOrder(openSettlePayment(imei));
        ActivityController<OrderConfirmActivity> controller = Robolectric.buildActivity(OrderConfirmActivity.class, intent).setup();
        // Pending work settles before the controller is returned, since callers read orderId()
        // straight after open.
        settle();
        return controller;
    }

    /** The server finds no partner: its push brings the screen to the front again, which shows the busy dialog. */
    private static AlertDialog noPartner(ActivityController<OrderConfirmActivity> controller, int orderId) {
        SERVER.partner().noPartner(orderId);
        // Exactly one push is expected. The activity it would start is fed back to the open
        // controller with newIntent, as a push reaching the running screen would be.
        assertEquals(1, deliverPushes());
        Intent pushed = nextStarted();
        assertEquals(OrderConfirmActivity.class.getName(), pushed.getComponent().getClassName());
        controller.pause().newIntent(pushed).resume();
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.alert_driver_busy), shadowOf(busy).getMessage().toString());
        return busy;
    }

    private static void assertLanding(Intent intent) {
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
        // An order id of 0 after the return means that no order remains stored.
        assertEquals(0, orderId());
    }
}
