/*
 * Drives the service-picking flow under Robolectric through the shared support helpers. Opening
 * the place screen for a service number must store that number as the "service type" preference
 * and show that service's card texts. Picking two map points must then yield a quoted fare. A
 * second test checks how back presses move between the service list and the place screen.
 */
package me.selnelin.consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static me.selnelin.consumer.AppTestSupport.SENAYAN;
import static me.selnelin.consumer.AppTestSupport.THAMRIN;
import static me.selnelin.consumer.AppTestSupport.cashTrip;
import static me.selnelin.consumer.AppTestSupport.openPickLocation;
import static me.selnelin.consumer.AppTestSupport.openServiceList;
import static me.selnelin.consumer.AppTestSupport.pickOnMap;
import static me.selnelin.consumer.AppTestSupport.pickService;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.shownTexts;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class PickServiceActivityTest {

    @Test
    public void courierAndShoppingOpenPickLocationWithTheirCardsAndAQuote() {
        // The second argument is the service number, which the next assert reads back from the
        // "service type" preference.
        ActivityController<PickLocationActivity> courier = openPickLocation("356938035643801", 2);
        assertEquals(2, prefs().getInt("service type", 0));
        // The extra-contact click comes before the card texts are read, so the expected list
        // describes the card list after that click.
        courier.get().findViewById(R.id.additionalContact).performClick();
        assertEquals(Arrays.asList("Items", "From", "Contact person", "Pick from contacts", "To", "Contact person"), cards(courier.get()));
        assertEquals("Rp 23.000", quote(courier));

        ActivityController<PickLocationActivity> shopping = openPickLocation("356938035643802", 3);
        assertEquals(3, prefs().getInt("service type", 0));
        assertEquals(Arrays.asList("Shopping items", "Shop at", "Deliver to"), cards(shopping.get()));
        assertEquals("Rp 30.500", quote(shopping));
    }

    @Test
    public void backOnPlacesReturnsToTheListAndBackOnTheListKeepsTheAppRunning() {
        PickServiceActivity list = openServiceList(cashTrip("356938035643803"));
        ActivityController<PickLocationActivity> places = pickService(list, 1);

        places.get().onBackPressed();
        // Back on the place screen finishes it, while back on the list leaves the list running.
        assertTrue(places.get().isFinishing());
        list.onBackPressed();
        assertFalse(list.isFinishing());
    }

    /** Picks From and To (the cards after the item card) on the map and waits for the quoted fare. */
    private static String quote(ActivityController<PickLocationActivity> controller) {
        pickOnMap(controller, 1, THAMRIN);
        pickOnMap(controller, 2, SENAYAN);
        // The next button turning on is taken as the sign that the fare has been worked out, so
        // the price label is read only after that.
        until(() -> controller.get().findViewById(R.id.btnNext).isEnabled());
        return text(controller.get(), R.id.lblPriceBasic);
    }

    /**
     * Returns the shown texts of the card list, which the tests compare as one ordered list.
     */
    private static List<String> cards(PickLocationActivity activity) {
        return shownTexts(activity.findViewById(R.id.pickLocationCardList));
    }
}
