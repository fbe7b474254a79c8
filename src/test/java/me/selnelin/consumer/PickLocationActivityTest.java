package me.selnelin.consumer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import me.selnelin.consumer.vo.PickSummaryVo;

import static me.selnelin.consumer.AppTestSupport.SENAYAN;
import static me.selnelin.consumer.AppTestSupport.THAMRIN;
import static me.selnelin.consumer.AppTestSupport.card;
import static me.selnelin.consumer.AppTestSupport.openPickLocation;
import static me.selnelin.consumer.AppTestSupport.pickOnMap;
import static me.selnelin.consumer.AppTestSupport.pressNext;
import static me.selnelin.consumer.AppTestSupport.settle;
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
        assertFalse(next.isEnabled());
        pickOnMap(controller, 1, SENAYAN);
        until(() -> next.isEnabled());

        controller.pause().resume();
        assertFalse(next.isEnabled());
        until(() -> next.isEnabled());
    }

    @Test
    public void pickLaterQuotesOnlyOnceBothDateAndTimeAreChosen() {
        ActivityController<PickLocationActivity> controller = openPickLocation("356938035643822", 1);
        PickLocationActivity activity = controller.get();
        activity.findViewById(R.id.switchLocationUrgency).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dateInputSection).getVisibility());
        pickOnMap(controller, 0, THAMRIN);
        pickOnMap(controller, 1, SENAYAN);
        TextView price = (TextView) activity.findViewById(R.id.lblPriceBasic);
        assertEquals("Rp 0", price.getText().toString());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        activity.findViewById(R.id.txtPickDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Rp 0", price.getText().toString());

        activity.findViewById(R.id.txtPickTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> activity.findViewById(R.id.btnNext).isEnabled());
        assertEquals("Rp 23.000", price.getText().toString());

        PickSummaryVo summary = pressNext(activity).getParcelableExtra("pickSummaryVo");
        Calendar picked = Calendar.getInstance();
        picked.setTime(summary.getPickTime());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, picked.get(Calendar.MINUTE));
    }
}
