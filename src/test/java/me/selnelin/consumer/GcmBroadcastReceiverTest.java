/*
 * Tests how order pushes reach the user while a partner moves an order through no partner, nobody
 * accepted, accepted, arriving, too late, arrived, pick up and cancel. With the app in front,
 * deliverTo hands each push's intent to the current screen through onNewIntent, and the test
 * checks the cancel button, alerts and stored flags. With the app stopped, assertTapOpens checks
 * that each push posts one notification and that tapping it starts the right screen with the order
 * id and cancel-button extras. A code the app has no route for starts nothing, shows no dialog and
 * posts no notification. A partner cancel stores a flag that the reopened order-confirm screen
 * shows once and then removes.
 */
package me.selnelin.consumer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.selnelin.consumer.server.Partner;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.alertMessage;
import static me.selnelin.consumer.AppTestSupport.awaitEquals;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.deliverPushes;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.openNext;
import static me.selnelin.consumer.AppTestSupport.openWaiting;
import static me.selnelin.consumer.AppTestSupport.orderId;
import static me.selnelin.consumer.AppTestSupport.placeOrder;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
    private final Partner partner = SERVER.partner();
    /**
     * The notification assertTapOpens last tapped, kept so a test can read its title after the
     * call.
     */
    private Notification posted;

    @Test
    public void eachCodeRoutesAtOnceWithAScreenInFront() {
        // placeOrder returns the intent the order-confirm screen is opened with.
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001702", 0)).setup();
        settle();
        int id = orderId();

        partner.noPartner(id);
        deliverTo(orderConfirm, true);
        // With no partner found, the screen shows the driver-busy alert.
        awaitEquals(context().getString(R.string.alert_driver_busy), AppTestSupport::alertMessage);

        partner.nobodyAccepted(id);
        deliverTo(orderConfirm, true);
        // When nobody accepts, the cancel button becomes visible again.
        awaitEquals(View.VISIBLE, () -> orderConfirm.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.accept(id);
        deliverPushes();
        // Once accepted, the app moves from order confirm to WaitingDriverActivity.
        ActivityController<WaitingDriverActivity> waiting = openWaiting(orderConfirm);

        partner.arriving(id);
        deliverTo(waiting, false);
        // While the partner is arriving, the order can no longer be cancelled.
        assertEquals(View.GONE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.tooLate(id);
        deliverTo(waiting, true);
        // A too-late push brings the cancel button back.
        assertEquals(View.VISIBLE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.arrived(id);
        deliverTo(waiting, false);
        assertEquals(context().getString(R.string.alert_driver_arrived), alertMessage());
        assertEquals(View.GONE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());
        // Arrival shows an alert, hides the cancel button and replaces the estimate with the
        // arrived text.
        assertEquals(context().getString(R.string.etdArrived), text(waiting.get(), R.id.estTime));

        partner.pickUp(id);
        deliverTo(waiting, false);
        assertTrue(prefs().getBoolean("partner arrived", false));
        // The default here is true, so the check passes only if the alert flag was stored as
        // false.
        assertFalse(prefs().getBoolean("partner arrived alert", true));

        // The dialog count is taken first, so the unknown code is shown to add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        receiveUnknownCode(id);
        assertNull(nextStarted());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eachCodePostsANotificationWhoseTapOpensItsScreenWithTheAppBehind() throws Exception {
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001703", 0)).setup();
        settle();
        // Stopping the screen puts the app behind, so pushes post notifications instead of
        // starting screens.
        orderConfirm.pause().stop();
        int id = orderId();

        partner.noPartner(id);
        assertTapOpens(OrderConfirmActivity.class, true, id);
        partner.nobodyAccepted(id);
        assertTapOpens(OrderConfirmActivity.class, true, id);
        partner.accept(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);
        // The title of the notification for an accepted order says that a driver was found.
        assertEquals(context().getString(R.string.gcm_title_order_has_driver), shadowOf(posted).getContentTitle());
        partner.arriving(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);
        partner.tooLate(id);
        ActivityController<WaitingDriverActivity> waiting = Robolectric.buildActivity(WaitingDriverActivity.class,
                assertTapOpens(WaitingDriverActivity.class, true, id)).setup();
        settle();
        assertEquals(View.VISIBLE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());
        // Stopped again, so the next pushes also go to notifications.
        waiting.pause().stop();
        partner.arrived(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);
        assertTrue(prefs().getBoolean("partner arrived", false));
        partner.pickUp(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);

        receiveUnknownCode(id);
        assertNull(nextStarted());
        // Every tapped notification was cleared, so an empty list means the unknown code posted
        // none.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void partnerCancelReturnsToOrderConfirmWithItsMessageInFrontOrBehind() {
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001704", 0)).setup();
        settle();
        int id = orderId();
        partner.accept(id);
        deliverPushes();
        ActivityController<WaitingDriverActivity> waiting = openWaiting(orderConfirm);

        partner.cancel(id);
        deliverPushes();
        // The cancel push stores a flag for the next screen instead of showing the message here.
        assertTrue(prefs().getBoolean("cancel by partner", false));
        ActivityController<OrderConfirmActivity> again = openNext(waiting, OrderConfirmActivity.class);
        // The reopened order-confirm screen removes the flag after showing the cancel message.
        until(() -> !prefs().contains("cancel by partner"));
        assertEquals(context().getString(R.string.gcm_title_order_canceled), alertMessage());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.accept(id);
        deliverPushes();
        waiting = openWaiting(again);
        waiting.pause().stop();
        partner.cancel(id);
        deliverPushes();
        // With the app behind, a partner cancel posts no notification but still stores the flag.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(prefs().getBoolean("cancel by partner", false));
        openNext(waiting, OrderConfirmActivity.class);
        until(() -> !prefs().contains("cancel by partner"));
        assertEquals(context().getString(R.string.gcm_title_order_canceled), alertMessage());
    }

    /** Delivers the push with the app behind, taps the notification it posts, and returns the intent the tap starts. */
    private Intent assertTapOpens(Class<?> screen, boolean cancelButton, int id) throws Exception {
        // Each partner action must yield exactly one push.
        assertEquals(1, deliverPushes());
        // The app is behind, so the push starts nothing until its notification is tapped.
        assertNull(nextStarted());
        posted = shadowOf(notifications()).getNotification(0);
        // Sending the content intent does what a tap does, starting the screen it wraps.
        posted.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(cancelButton, opened.getBooleanExtra("showCancelButton", false));
        assertEquals(id, opened.getIntExtra("sales_order_id", 0));
        // Clearing here means the next call's first notification is the new one.
        notifications().cancelAll();
        return opened;
    }

    private static void receiveUnknownCode(int id) {
        // A push sent by hand with an action code that no route handles, carrying the order id as
        // a string, as the other pushes do.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.action", "7").putExtra("gcm.notification.sales_order_id", "" + id));
        // Lets the receiver handle the broadcast before the caller checks what it did.
        settle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands the intent of a push's route to the same screen in front (singleTop): pause, onNewIntent, resume. */
    private static void deliverTo(ActivityController<?> screen, boolean cancelButton) {
        assertEquals(1, deliverPushes());
        Intent intent = nextStarted();
        assertEquals(screen.get().getClass().getName(), intent.getComponent().getClassName());
        assertEquals(cancelButton, intent.getBooleanExtra("showCancelButton", false));
        // The routed intent names the same order as the stored order id.
        assertEquals(orderId(), intent.getIntExtra("sales_order_id", 0));
        // Pausing, passing the new intent and resuming copies what Android does for a singleTop
        // screen already in front.
        screen.pause().newIntent(intent).resume();
        settle();
    }
}
