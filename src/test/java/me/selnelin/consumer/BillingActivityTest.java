/*
 * Tests the bill screen after a completed trip. Each test uses the shared support steps to place
 * an order and move it on with the server's partner, has the partner complete it, then builds
 * BillingActivity and waits for its total before reading the fare, option lines and tip. The first
 * test also checks that confirming removes the stored "user device id" and starts
 * EndTravelActivity.
 */
package me.selnelin.consumer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.selnelin.consumer.vo.ExtraItemVo;

import static me.selnelin.consumer.AppTestSupport.SERVER;
import static me.selnelin.consumer.AppTestSupport.awaitEquals;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.orderId;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.startTrip;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Test
    public void showsTheBillAndGoesOnToTheReview() {
        completeTrip("358000000002101", 5000);
        assertTrue(prefs().contains("user device id"));

        BillingActivity bill = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Base fare 16.500, plus one passenger at 5.000, plus the 5.000 tip, gives 26.500. The
        // bill's request answers in the background, so the looper must keep running until the
        // total shows.
        awaitEquals("Rp 26.500", () -> text(bill, R.id.chargeTotal));
        assertEquals("Rp 16.500", text(bill, R.id.txtBaseFare));
        assertEquals(Arrays.asList("Number of passengers Rp 5.000"), optionLines(bill));
        assertEquals("Rp 5.000", text(bill, R.id.txtTips));

        bill.onConfirm(null);
        // The started screen is read only after the device id has left the preferences, so the
        // confirm work has finished by then.
        until(() -> !prefs().contains("user device id"));
        assertEquals(EndTravelActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void eachOptionTypeGetsItsLineInTheServersOrder() {
        // the options as PickLocationExtraActivity passes them on (2 passengers, porterage, English spoken), here out of order
        ExtraItemVo passengers = option(11, "No of Passengers", 1, 5000.0, 2);
        ExtraItemVo porterage = option(12, "Porterage", 2, 10000.0, null);
        porterage.setChecked(true);
        ExtraItemVo language = option(13, "Speaking Language", 3, null, 1);
        language.setItemId(new int[]{14, 15});
        language.setItemList(new String[]{"Indonesian", "English"});
        language.setItemCost(new double[]{0, 20000});
        // The options are passed as language, porterage, passengers, yet the expected lines follow
        // types 1, 2, 3.
        completeTrip("358000000002102", 0, language, porterage, passengers);

        BillingActivity bill = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // 16.500 base + 2 × 5.000 passengers + 10.000 porterage + 20.000 for English (index 1 of
        // the item costs) + no tip = 56.500.
        awaitEquals("Rp 56.500", () -> text(bill, R.id.chargeTotal));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.optionsSection).getVisibility());
        assertEquals(Arrays.asList("Number of passengers Rp 10.000", "Porterage Rp 10.000", "Speaking language - English Rp 20.000"),
                optionLines(bill));
    }

    private static void completeTrip(String imei, double tips, ExtraItemVo... extras) {
        int id = startTrip(imei, tips, extras);
        // The bill screen is built without an intent, so the order id the app keeps must still be
        // this order's.
        SERVER.partner().complete(id);
        assertEquals(id, orderId());
    }

    /**
     * Cost and quantity are boxed, so a test can leave either null, as the language option and
     * porterage do.
     */
    private static ExtraItemVo option(int id, String name, int type, Double cost, Integer quantity) {
        ExtraItemVo vo = new ExtraItemVo();
        vo.setId(id);
        vo.setName(name);
        vo.setType(type);
        vo.setCost(cost);
        vo.setQuantity(quantity);
        return vo;
    }

    /**
     * Each child of the options section gives one line: its item label and its charge, joined by a
     * space, in layout order.
     */
    private static List<String> optionLines(BillingActivity bill) {
        ViewGroup section = (ViewGroup) bill.findViewById(R.id.optionsSection);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            View line = section.getChildAt(i);
            lines.add(((TextView) line.findViewById(R.id.additionaItem)).getText() + " "
                    + ((TextView) line.findViewById(R.id.additionalItemCharge)).getText());
        }
        return lines;
    }
}
