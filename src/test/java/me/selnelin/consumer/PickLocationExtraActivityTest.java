package me.selnelin.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.PickServiceActivityTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class PickLocationExtraActivityTest {

    @Test
    public void optionsAndTipSetTheExtraPriceAndConfirmOpensSettlePayment() {
        PickLocationExtraActivity activity = open("356938035643830");
        assertEquals(Arrays.asList("Extras", "Number of passengers", "1", "Porterage", "", "Speaking language", "Indonesian",
                "Tips", "Tips"), shownTexts(activity.findViewById(R.id.pickLocationExtraCardList), new ArrayList<String>()));
        assertEquals("Rp 23.000", text(activity, R.id.lblExtraPriceBasic));
        assertEquals("Rp 5.000", text(activity, R.id.lblExtraPriceExtra));

        activity.findViewById(R.id.checkBoxContent).performClick();
        assertEquals("Rp 15.000", text(activity, R.id.lblExtraPriceExtra));
        ((EditText) activity.findViewById(R.id.freeTextContent)).setText("2000");
        assertEquals("Rp 17.000", text(activity, R.id.lblExtraPriceExtra));

        Intent intent = confirm(activity);
        assertEquals(SettlePaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(17000, ((PickSummaryVo) intent.getParcelableExtra("pickSummaryVo")).getExtraPrice(), 0);
        List<String> chosen = new ArrayList<String>();
        for (ExtraItemVo vo : intent.<ExtraItemVo>getParcelableArrayListExtra("extraItemList")) {
            chosen.add(vo.getName());
        }
        assertEquals(Arrays.asList("Number of passengers", "Porterage", "Speaking language"), chosen);
        assertEquals(2000, ((ExtraItemVo) intent.getParcelableExtra("tipsVo")).getCost(), 0);
    }

    @Test
    public void extraPriceSumsQuantityTimesPriceTheCheckedBoxesTheChosenLanguageAndTheTip() {
        PickLocationExtraActivity activity = open("356938035643831");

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
    }

    @Test
    public void aTipAboveTheFareGivesItsAlertAndIsDropped() {
        PickLocationExtraActivity activity = open("356938035643832");
        EditText tip = (EditText) activity.findViewById(R.id.freeTextContent);

        tip.setText("23500");

        assertEquals("The tip cannot be more than the fare.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", tip.getText().toString());
        assertEquals("Rp 5.000", text(activity, R.id.lblExtraPriceExtra));
        assertEquals(0, ((ExtraItemVo) confirm(activity).getParcelableExtra("tipsVo")).getCost(), 0);
    }

    /** The extras screen as Next opens it after From and To are picked. */
    static PickLocationExtraActivity open(String imei) {
        PickLocationExtraActivity activity = Robolectric.buildActivity(PickLocationExtraActivity.class, PickLocationActivityTest.next(imei))
                .setup().get();
        settle();
        return activity;
    }

    /** Presses the screen's Next button: gives the intent it starts. */
    static Intent confirm(PickLocationExtraActivity activity) {
        pressBottomButton(activity);
        return PickLocationActivityTest.started();
    }

    /** Presses the button at the foot of the screen's layout. */
    static void pressBottomButton(Activity activity) {
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
    }

    /** Taps the option's row and picks the wheel's entry at this index. */
    private static void pick(PickLocationExtraActivity activity, String option, int index) {
        ((View) withText(activity.findViewById(R.id.pickLocationExtraCardList), option).getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
