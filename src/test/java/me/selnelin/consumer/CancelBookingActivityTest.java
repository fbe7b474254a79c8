/*
 * Tests the cancel screen for an order that a partner has already accepted. The first test runs
 * the screen's checks in order: no reason, then a reason that needs a comment, then a comment. It
 * then confirms the dialog and expects the server status consumer-canceled, the stored comment,
 * the cleared local order id and the landing screen. The second test uses a reason that needs no
 * comment. The third has the partner start the trip first, so the server refuses and the app keeps
 * its order.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import me.selnelin.consumer.server.Partner;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitEquals;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.orderId;
import static me.selnelin.consumer.AppTestSupport.pickOnWheel;
import static me.selnelin.consumer.AppTestSupport.placeOrder;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CancelBookingActivityTest {
    /**
     * Partner-side handle on the shared test server, used to move the order along and to read it
     * back as stored.
     */
    private final Partner partner = SERVER.partner();

    @Test
    public void cancelsWithAReasonAndTheCommentItNeeds() {
        CancelBookingActivity cancel = openForAcceptedOrder("358000000001901");
        int id = orderId();

        // Called directly, with no view, as the cancel button's handler.
        cancel.cancelClick(null);
        assertEquals(cancel.getString(R.string.alert_select_reason), alertMessage());
        // Wheel index 3 becomes comment_purpose_id 4 below, and index 1 becomes 2 in the next
        // test, so the stored id is the index plus one in both.
        pickReason(cancel, 3);
        assertEquals(cancel.getString(R.string.reason_other), text(cancel, R.id.numberPickerContent));
        cancel.cancelClick(null);
        assertEquals(cancel.getString(R.string.alert_enter_comment), alertMessage());

        ((EditText) cancel.findViewById(R.id.txtComment)).setText("Plans changed");
        cancel.cancelClick(null);
        // Cancelling asks for confirmation first; nothing is sent until the dialog's positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitEquals("consumer-canceled", () -> SERVER.orderStatus(id));
        Map<?, ?> comment = (Map<?, ?>) partner.orderJson(id).get("comment");
        assertEquals(4, comment.get("comment_purpose_id"));
        assertEquals("Plans changed", comment.get("comment"));
        // The local order id is removed only after the server has answered, so the test waits for
        // it.
        until(() -> !prefs().contains("order id"));
        assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aReasonThatNeedsNoCommentCancelsWithoutOne() {
        CancelBookingActivity cancel = openForAcceptedOrder("358000000001902");
        int id = orderId();

        pickReason(cancel, 1);
        assertEquals(cancel.getString(R.string.reason_no_show), text(cancel, R.id.numberPickerContent));
        cancel.cancelClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitEquals("consumer-canceled", () -> SERVER.orderStatus(id));
        assertEquals(2, ((Map<?, ?>) partner.orderJson(id).get("comment")).get("comment_purpose_id"));
    }

    @Test
    public void aCancelTheServerRefusesShowsTheOfflineAlertAndKeepsTheOrder() {
        CancelBookingActivity cancel = openForAcceptedOrder("358000000001903");
        int id = orderId();
        // Once the trip has started the order is in-progress, and the server refuses the cancel
        // that follows.
        partner.startTrip(id);

        pickReason(cancel, 1);
        cancel.cancelClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitEquals(cancel.getString(R.string.alert_offline_text), AppTestSupport::alertMessage);
        assertEquals("in-progress", SERVER.orderStatus(id));
        // The stored order id is unchanged, so a refused cancel leaves the local order in place.
        assertEquals(id, orderId());
        // Nothing is started, so the screen stays open on the alert.
        assertNull(nextStarted());
    }

    /** Places an order that a partner accepts, then opens the cancel screen as WaitingDriverActivity does, reasons loaded. */
    private CancelBookingActivity openForAcceptedOrder(String imei) {
        placeOrder(imei, 0);
        partner.accept(orderId());
        // Takes the pushes the accept produced, so none is left over for later checks.
        SERVER.takePushes();
        CancelBookingActivity cancel = Robolectric.buildActivity(CancelBookingActivity.class).setup().get();
        // The picker shows its placeholder once the reasons have loaded, and the test waits for
        // that before picking.
        awaitEquals(cancel.getString(R.string.please_select), () -> text(cancel, R.id.numberPickerContent));
        settle();
        return cancel;
    }

    private static void pickReason(CancelBookingActivity cancel, int index) {
        // Turns the wheel inside the reason section to the given position.
        pickOnWheel(cancel.findViewById(R.id.reasonSection), index);
    }
}
