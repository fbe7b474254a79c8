/*
 * Checks PickLocationActivity for service index 1. Picking From and To on the map fills each
 * card's address, quotes the basic fare and enables Next. Next stays off until both places are
 * picked and the quote arrives, and it turns off again on each resume until the options reload.
 */
package me.selnelin.consumer;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static me.selnelin.consumer.AppTestSupport.SENAYAN;
import static me.selnelin.consumer.AppTestSupport.THAMRIN;
import static me.selnelin.consumer.AppTestSupport.card;
import static me.selnelin.consumer.AppTestSupport.openPickLocation;
import static me.selnelin.consumer.AppTestSupport.pickOnMap;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class PickLocationActivityTest {

    @Test
    public void fromAndToPickedOnTheMapShowTheQuotedFareInRupiahAndEnableNext() {
        ActivityController<PickLocationActivity> controller = openPickLocation("356938035643820", 1);
        PickLocationActivity activity = controller.get();

        // Card 0 is the From place and card 1 is the To place. Next is enabled only after the
        // quotation, so the wait comes before the text checks.
        pickOnMap(controller, 0, THAMRIN);
        pickOnMap(controller, 1, SENAYAN);
        until(() -> activity.findViewById(R.id.btnNext).isEnabled());

        assertEquals("Jl. M.H. Thamrin No.10, Menteng, Jakarta Pusat", card(activity, 0, R.id.lblLocationAddress).getText().toString());
        assertEquals("Jl. Asia Afrika, Gelora, Jakarta Pusat", card(activity, 1, R.id.lblLocationAddress).getText().toString());
        assertEquals("Rp 23.000", text(activity, R.id.lblPriceBasic));
    }

    @Test
    public void nextWaitsForTheQuotationAndForTheOptionsReloadedOnEveryResume() {
        ActivityController<PickLocationActivity> controller = openPickLocation("356938035643821", 1);
        PickLocationActivity activity = controller.get();
        Button next = (Button) activity.findViewById(R.id.btnNext);

        pickOnMap(controller, 0, THAMRIN);
        // One place alone is not enough to enable Next.
        assertFalse(next.isEnabled());
        pickOnMap(controller, 1, SENAYAN);
        until(() -> next.isEnabled());

        // A pause and resume reloads the options, so Next is disabled at once and comes back only
        // when the reload finishes.
        controller.pause().resume();
        assertFalse(next.isEnabled());
        until(() -> next.isEnabled());
    }
}
