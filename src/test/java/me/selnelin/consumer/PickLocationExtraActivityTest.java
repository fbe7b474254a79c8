/*
 * Tests the extras screen between picking places and settling payment. Each test opens it through
 * openExtras, then changes the passenger wheel, the porterage checkbox, the language wheel or the
 * tip box, and reads the extra price. That price is the sum of quantity times unit price, any
 * checked box, the chosen language and the tip. confirm(...) returns the intent to
 * SettlePaymentActivity, which carries the summary, the chosen extras and the tip as parcelables.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import static me.selnelin.consumer.AppTestSupport.confirm;
import static me.selnelin.consumer.AppTestSupport.openExtras;
import static me.selnelin.consumer.AppTestSupport.pickOnWheel;
import static me.selnelin.consumer.AppTestSupport.shownTexts;
import static me.selnelin.consumer.AppTestSupport.text;
import static me.selnelin.consumer.AppTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class PickLocationExtraActivityTest {

    @Test
    public void optionsAndTipSetTheExtraPriceAndConfirmOpensSettlePayment() {
        PickLocationExtraActivity activity = openExtras("356938035643830");
        // The labels read from top to bottom: each option's name is followed by its current value,
        // and the checkbox row shows an empty text.
        assertEquals(Arrays.asList("Extras", "Number of passengers", "1", "Porterage", "", "Speaking language", "Indonesian",
                "Tips", "Tips"), shownTexts(activity.findViewById(R.id.pickLocationExtraCardList)));
        assertEquals("Rp 23.000", text(activity, R.id.lblExtraPriceBasic));
        // Rp 5.000 is one passenger at the default. Checking porterage adds 10.000, and a 2000 tip
        // brings the extra price to 17.000.
        assertEquals("Rp 5.000", text(activity, R.id.lblExtraPriceExtra));

        activity.findViewById(R.id.checkBoxContent).performClick();
        assertEquals("Rp 15.000", text(activity, R.id.lblExtraPriceExtra));
        ((EditText) activity.findViewById(R.id.freeTextContent)).setText("2000");
        assertEquals("Rp 17.000", text(activity, R.id.lblExtraPriceExtra));

        Intent intent = confirm(activity);
        assertEquals(SettlePaymentActivity.class.getName(), intent.getComponent().getClassName());
        // The summary's extra price and the tip's cost carry the same 17000 and 2000 shown on
        // screen; the last argument is the delta for the double comparison.
        assertEquals(17000, ((PickSummaryVo) intent.getParcelableExtra("pickSummaryVo")).getExtraPrice(), 0);
        List<String> chosen = new ArrayList<String>();
        for (ExtraItemVo vo : intent.<ExtraItemVo>getParcelableArrayListExtra("extraItemList")) {
            chosen.add(vo.getName());
        }
        // Only the options are listed here, in screen order; the tip travels separately as tipsVo.
        assertEquals(Arrays.asList("Number of passengers", "Porterage", "Speaking language"), chosen);
        assertEquals(2000, ((ExtraItemVo) intent.getParcelableExtra("tipsVo")).getCost(), 0);
        // The Up button, android.R.id.home, must be handled as a menu item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    }

    @Test
    public void extraPriceSumsQuantityTimesPriceTheCheckedBoxesTheChosenLanguageAndTheTip() {
        PickLocationExtraActivity activity = openExtras("356938035643831");

        // Wheel index 2 is three passengers, so 3 × 5.000 = 15.000. Language index 1 adds 20.000
        // to reach 35.000, and porterage toggles 10.000 on and off. A 1500 tip then gives 36.500,
        // and an emptied tip box counts as zero.
        pick(activity, "Number of passengers", 2);
        assertEquals("3", text(activity, R.id.numberPickerContent));
        assertEquals("Rp 15.000", text(activity, R.id.lblExtraPriceExtra));
        pick(activity, "Speaking language", 1);
        assertEquals("Rp 35.000", text(activity, R.id.lblExtraPriceExtra));
        activity.findViewById(R.id.checkBoxContent).performClick();
        assertEquals("Rp 45.000", text(activity, R.id.lblExtraPriceExtra));
        activity.findViewById(R.id.checkBoxContent).performClick();
        assertEquals("Rp 35.000", text(activity, R.id.lblExtraPriceExtra));
        ((EditText) activity.findViewById(R.id.freeTextContent)).setText("1500");
        assertEquals("Rp 36.500", text(activity, R.id.lblExtraPriceExtra));
        ((EditText) activity.findViewById(R.id.freeTextContent)).setText("");
        assertEquals("Rp 35.000", text(activity, R.id.lblExtraPriceExtra));
    }

    @Test
    public void aTipAboveTheFareGivesItsAlertAndIsDropped() {
        PickLocationExtraActivity activity = openExtras("356938035643832");
        EditText tip = (EditText) activity.findViewById(R.id.freeTextContent);

        // 23500 exceeds the 23.000 fare, so the alert shows, the box is cleared and the extra
        // price returns to 5.000. The confirmed tip then costs 0.
        tip.setText("23500");

        assertEquals("The tip cannot be more than the fare.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", tip.getText().toString());
        assertEquals("Rp 5.000", text(activity, R.id.lblExtraPriceExtra));
        assertEquals(0, ((ExtraItemVo) confirm(activity).getParcelableExtra("tipsVo")).getCost(), 0);
    }

    /** Taps the option's row and picks the wheel's entry at this index. */
    private static void pick(PickLocationExtraActivity activity, String option, int index) {
        // The wheel is reached from the row that holds the option's label, which is the parent of
        // the matching text view.
        pickOnWheel((View) withText(activity.findViewById(R.id.pickLocationExtraCardList), option).getParent(), index);
    }
}
