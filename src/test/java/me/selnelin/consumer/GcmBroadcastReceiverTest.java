package me.selnelin.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import me.selnelin.consumer.server.Partner;
import me.selnelin.consumer.service.QuotationService;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.deliverPushes;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
    private final Partner partner = SERVER.partner();
    private Notification posted;

    @Test
    public void partnerAcceptingOpensTheWaitingScreen() {
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001701", 0)).setup();
        settle();

        partner.accept(orderId());

        assertEquals(1, deliverPushes());
        openWaiting(orderConfirm);
    }

    @Test
    public void eachCodeRoutesAtOnceWithAScreenInFront() {
        ActivityController<OrderConfirmActivity> orderConfirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                placeOrder("358000000001702", 0)).setup();
        settle();
        int id = orderId();

        partner.noPartner(id);
        deliverTo(orderConfirm, true);
        awaitEquals(context().getString(R.string.alert_driver_busy), GcmBroadcastReceiverTest::lastAlert);

        partner.nobodyAccepted(id);
        deliverTo(orderConfirm, true);
        awaitEquals(View.VISIBLE, () -> orderConfirm.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.accept(id);
        deliverPushes();
        ActivityController<WaitingDriverActivity> waiting = openWaiting(orderConfirm);

        partner.arriving(id);
        deliverTo(waiting, false);
        assertEquals(View.GONE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.tooLate(id);
        deliverTo(waiting, true);
        assertEquals(View.VISIBLE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.arrived(id);
        deliverTo(waiting, false);
        assertEquals(context().getString(R.string.alert_driver_arrived), lastAlert());
        assertEquals(View.GONE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());
        assertEquals(context().getString(R.string.etdArrived), text(waiting.get(), R.id.estTime));

        partner.pickUp(id);
        deliverTo(waiting, false);
        assertTrue(prefs().getBoolean("partner arrived", false));
        assertFalse(prefs().getBoolean("partner arrived alert", true));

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
        orderConfirm.pause().stop();
        int id = orderId();

        partner.noPartner(id);
        assertTapOpens(OrderConfirmActivity.class, true, id);
        partner.nobodyAccepted(id);
        assertTapOpens(OrderConfirmActivity.class, true, id);
        partner.accept(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);
        assertEquals(context().getString(R.string.gcm_title_order_has_driver), shadowOf(posted).getContentTitle());
        partner.arriving(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);
        partner.tooLate(id);
        ActivityController<WaitingDriverActivity> waiting = Robolectric.buildActivity(WaitingDriverActivity.class,
                assertTapOpens(WaitingDriverActivity.class, true, id)).setup();
        settle();
        assertEquals(View.VISIBLE, waiting.get().findViewById(R.id.btnCancelOrder).getVisibility());
        waiting.pause().stop();
        partner.arrived(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);
        assertTrue(prefs().getBoolean("partner arrived", false));
        partner.pickUp(id);
        assertTapOpens(WaitingDriverActivity.class, false, id);

        receiveUnknownCode(id);
        assertNull(nextStarted());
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
        assertTrue(prefs().getBoolean("cancel by partner", false));
        ActivityController<OrderConfirmActivity> again = open(waiting, OrderConfirmActivity.class);
        until(() -> !prefs().contains("cancel by partner"));
        assertEquals(context().getString(R.string.gcm_title_order_canceled), lastAlert());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.btnCancelOrder).getVisibility());

        partner.accept(id);
        deliverPushes();
        waiting = openWaiting(again);
        waiting.pause().stop();
        partner.cancel(id);
        deliverPushes();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(prefs().getBoolean("cancel by partner", false));
        open(waiting, OrderConfirmActivity.class);
        until(() -> !prefs().contains("cancel by partner"));
        assertEquals(context().getString(R.string.gcm_title_order_canceled), lastAlert());
    }

    /** Delivers the push with the app behind, taps the notification it posts, and returns the intent the tap starts. */
    private Intent assertTapOpens(Class<?> screen, boolean cancelButton, int id) throws Exception {
        assertEquals(1, deliverPushes());
        assertNull(nextStarted());
        posted = shadowOf(notifications()).getNotification(0);
        posted.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(cancelButton, opened.getBooleanExtra("showCancelButton", false));
        assertEquals(id, opened.getIntExtra("sales_order_id", 0));
        notifications().cancelAll();
        return opened;
    }

    private static void receiveUnknownCode(int id) {
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.action", "7").putExtra("gcm.notification.sales_order_id", "" + id));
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
        assertEquals(orderId(), intent.getIntExtra("sales_order_id", 0));
        screen.pause().newIntent(intent).resume();
        settle();
    }

    // ---------------------------------------------------------------- helpers for the trip tests

    /**
     * Signs in as a guest and places a transport order from Monas to Bundaran HI the way
     * PickLocationFragment and SettlePaymentActivity do; returns the intent that opens
     * OrderConfirmActivity.
     */
    static Intent placeOrder(String imei, double tips, ExtraItemVo... extras) {
        SERVER.takePushes();
        AppTestSupport.guestSignIn(imei);
        final PickSummaryVo pick = new PickSummaryVo();
        pick.setPickNow(true);
        pick.setFromLocationName("Monas");
        pick.setFromLocationLatLng(new LatLng(-6.175392, 106.827153));
        pick.setToLocationName("Bundaran HI");
        pick.setToLocationLatLng(new LatLng(-6.195026, 106.823056));
        QuotationService quotationService = new QuotationService(Robolectric.buildActivity(Activity.class).setup().get());
        quotationService.setQuotationServiceCallBackListener(new QuotationService.QuotationServiceCallBackListener() {
            @Override
            public void onSuccess(String jsonString) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    pick.setQuotationId(json.getInt("quotation_id"));
                    pick.setBasicPrice(json.getDouble("fare"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
            }
        });
        quotationService.createQuotation(pick, 1);
        until(() -> pick.getQuotationId() > 0);

        ExtraItemVo tipsVo = new ExtraItemVo();
        tipsVo.setQuantity(1);
        tipsVo.setCost(tips);
        ActivityController<SettlePaymentActivity> settlePayment = Robolectric.buildActivity(SettlePaymentActivity.class,
                new Intent(context(), SettlePaymentActivity.class).putExtra("pickSummaryVo", pick)
                        .putParcelableArrayListExtra("extraItemList", new ArrayList<>(Arrays.asList(extras)))
                        .putExtra("tipsVo", tipsVo)).setup();
        settlePayment.get().onConfirm(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        settlePayment.pause().stop();
        Intent intent = nextStarted();
        assertEquals(OrderConfirmActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("user information preference", Context.MODE_PRIVATE);
    }

    static int orderId() {
        return prefs().getInt("order id", 0);
    }

    /** Opens the screen that the app started last, on top of the one in front, and waits for its requests. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        from.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        from.stop();
        settle();
        return opened;
    }

    /** Opens WaitingDriverActivity as the accept push routes it, once the partner's details have loaded. */
    static ActivityController<WaitingDriverActivity> openWaiting(ActivityController<?> from) {
        ActivityController<WaitingDriverActivity> waiting = open(from, WaitingDriverActivity.class);
        awaitEquals("Budi Santoso", () -> text(waiting.get(), R.id.driverName));
        return waiting;
    }

    /** The message of the last alert shown (loading dialogs left out). */
    static String lastAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    /** Runs the app until actual gives expected (the app's requests answer in the background); fails with both otherwise. */
    static void awaitEquals(Object expected, Supplier<Object> actual) {
        try {
            until(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, actual.get());
        }
    }

    static String at(Marker marker) {
        return marker.getPosition().latitude + "," + marker.getPosition().longitude;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
