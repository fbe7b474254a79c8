/*
 * Checks that quoting and ordering send a booking's details to the server as the app builds them.
 * A guest signs in, and a PickSummaryVo gets a pickup place, a drop-off place and a pick time of
 * tomorrow at 09:30:45. quote then runs QuotationService for service 3 twice and waits each time
 * for its callback. The order goes through OrderService with three options made by item plus a
 * tip. The stored order is read back through the server's partner side by the returned
 * sales_order_id and compared field by field.
 */
package me.selnelin.consumer;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.service.QuotationService;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.guestSignIn;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BookingServiceTest {

    @Test
    public void quotationSendsThePlacesAndTimeAndTheOrderEachChosenOptionAndTheTip() throws Exception {
        guestSignIn("356938035643860");
        // The activity serves here only as the context both services are built with.
        Activity activity = Robolectric.buildActivity(PickServiceActivity.class).setup().get();
        PickSummaryVo summary = new PickSummaryVo();
        summary.setFromLocationName("Plaza Indonesia");
        summary.setFromLocationDetails("Lobby");
        summary.setFromLocationLatLng(new LatLng(-6.19330049, 106.8221));
        summary.setToLocationName("Senayan City");
        // The drop-off detail is a single space, and the check on to_location_detail expects it to
        // arrive as null.
        summary.setToLocationDetails(" ");
        summary.setToLocationLatLng(new LatLng(-6.2274, 106.7973));
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, 9);
        time.set(Calendar.MINUTE, 30);
        // Seconds are set to 45 while the expected service_date ends in 09:30:00, so the check
        // proves the seconds are dropped.
        time.set(Calendar.SECOND, 45);
        summary.setPickTime(time.getTime());

        summary.setQuotationId(quote(activity, summary, 3).getInt("quotation_id"));
        // The first quotation's id is now on the summary, so quoting again must return that same
        // id rather than a new one.
        assertEquals(summary.getQuotationId(), quote(activity, summary, 3).getInt("quotation_id"));

        // The tip travels as its own ExtraItemVo; only its cost of 1500 is checked later, as the
        // order's tips.
        ExtraItemVo tips = item(0, 0, null);
        tips.setCost(1500.0);
        // A one-element array lets the anonymous callback hand back the reply, because it cannot
        // assign a captured local.
        final String[] reply = new String[1];
        OrderService orderService = new OrderService(activity);
        orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
            public void onSuccess(String jsonString, Date responseTime) {
                reply[0] = jsonString;
            }

            public void onFailed(int statusCode, String defaultErrorJson) {
                // A failure is written as status plus body so the wait still ends. That text is
                // not JSON, so parsing it below fails the test.
                reply[0] = statusCode + " " + defaultErrorJson;
            }
        });
        // Option 31 has quantity 2, option 32 has quantity 0, and option 33 picks child index 1.
        orderService.createOrder(summary, Arrays.asList(item(31, 1, 2), item(32, 2, 0), item(33, 3, 1)), tips);
        until(() -> reply[0] != null);

        Map<String, Object> order = SERVER.partner().orderJson(new JSONObject(reply[0]).getInt("sales_order_id"));
        assertEquals(3, order.get("service_id"));
        assertEquals("Plaza Indonesia", order.get("from_location_address"));
        assertEquals("Lobby", order.get("from_location_detail"));
        assertNull(order.get("to_location_detail"));
        // The sent latitude -6.19330049 comes back as -6.1933, so it is kept to four decimals on
        // the way.
        assertEquals(-6.1933, order.get("from_location_lat"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd 09:30:00").format(time.getTime()), order.get("service_date"));
        Map<?, ?> details = (Map<?, ?>) order.get("sales_order_details");
        // All three options are stored, including 32, whose quantity is 0.
        assertEquals("[31, 32, 33]", details.keySet().toString());
        assertEquals(2, ((Map<?, ?>) details.get("31")).get("order_qty"));
        // Option 33 has the children 34 and 35, and its index 1 selects 35.
        assertEquals("[35]", ((Map<?, ?>) ((Map<?, ?>) details.get("33")).get("childs")).keySet().toString());
        assertEquals(1500.0, order.get("tips"));
    }

    private static JSONObject quote(Activity activity, PickSummaryVo summary, int service) throws Exception {
        final String[] reply = new String[1];
        QuotationService quotationService = new QuotationService(activity);
        quotationService.setQuotationServiceCallBackListener(new QuotationService.QuotationServiceCallBackListener() {
            public void onSuccess(String jsonString) {
                reply[0] = jsonString;
            }

            public void onFailed(int statusCode, String defaultErrorJson) {
                reply[0] = statusCode + " " + defaultErrorJson;
            }
        });
        quotationService.createQuotation(summary, service);
        until(() -> reply[0] != null);
        // A failure reply makes this parse throw, which fails the calling test.
        return new JSONObject(reply[0]);
    }

    /** An option as the extras screen passes it on: the quantity, or for a select the chosen child's index. */
    private static ExtraItemVo item(int id, int type, Integer quantity) {
        ExtraItemVo vo = new ExtraItemVo();
        vo.setId(id);
        vo.setType(type);
        vo.setQuantity(quantity);
        // Every option gets two children, id + 1 and id + 2; for option 33 these are 34 and 35.
        vo.setItemId(new int[]{id + 1, id + 2});
        return vo;
    }
}
