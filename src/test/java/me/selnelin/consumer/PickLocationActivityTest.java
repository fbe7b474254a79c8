package me.selnelin.consumer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import me.selnelin.consumer.vo.PickSummaryVo;

import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.guestSignIn;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.until;
import static me.selnelin.consumer.MapActivityTest.SENAYAN;
import static me.selnelin.consumer.MapActivityTest.THAMRIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.PhoneGeocoder.class, qualifiers = "w411dp-h891dp")
public class PickLocationActivityTest {

    @Test
    public void fromAndToPickedOnTheMapShowTheQuotedFareInRupiahAndEnableNext() {
        ActivityController<PickLocationActivity> controller = open("356938035643820", 1);
        PickLocationActivity activity = controller.get();

        pickOnMap(controller, 0, THAMRIN);
        pickOnMap(controller, 1, SENAYAN);
        until(() -> activity.findViewById(R.id.btnNext).isEnabled());

        assertEquals("Jl. M.H. Thamrin No.10, Menteng, Jakarta Pusat", card(activity, 0, R.id.lblLocationAddress).getText().toString());
        assertEquals("Jl. Asia Afrika, Gelora, Jakarta Pusat", card(activity, 1, R.id.lblLocationAddress).getText().toString());
        assertEquals("Rp 23.000", ((TextView) activity.findViewById(R.id.lblPriceBasic)).getText().toString());
    }

    @Test
    public void nextWaitsForTheQuotationAndForTheOptionsReloadedOnEveryResume() {
        ActivityController<PickLocationActivity> controller = open("356938035643821", 1);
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
        ActivityController<PickLocationActivity> controller = open("356938035643822", 1);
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

    /** Signs a guest in and opens the place picking screen for the service, as PickServiceActivity does. */
    static ActivityController<PickLocationActivity> open(String imei, int service) {
        guestSignIn(imei);
        Intent intent = new Intent(context(), PickLocationActivity.class).putExtra("service", service);
        ActivityController<PickLocationActivity> controller = Robolectric.buildActivity(PickLocationActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Opens the map from the card's address, taps the point, uses that location and comes back. */
    static void pickOnMap(ActivityController<PickLocationActivity> controller, int position, LatLng point) {
        card(controller.get(), position, R.id.lblLocationAddress).performClick();
        Intent mapIntent = nextStarted();
        controller.pause().stop();
        MapActivity map = MapActivityTest.open(mapIntent);
        MapActivityTest.tap(map, point);
        assertEquals(MapActivityTest.searchBox(map).getText().toString(), MapActivityTest.useThisLocation(map).getName());
        shadowOf(controller.get()).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        controller.restart().start().resume();
        settle();
    }

    /** Picks From and To on a new transport booking and presses Next: gives the intent Next starts. */
    static Intent next(String imei) {
        ActivityController<PickLocationActivity> controller = open(imei, 1);
        pickOnMap(controller, 0, THAMRIN);
        pickOnMap(controller, 1, SENAYAN);
        return pressNext(controller.get());
    }

    /** Presses Next once it is enabled: gives the intent it starts. */
    static Intent pressNext(PickLocationActivity activity) {
        until(() -> activity.findViewById(R.id.btnNext).isEnabled());
        activity.findViewById(R.id.btnNext).performClick();
        return started();
    }

    /** Waits for the next screen the app starts and gives its intent. */
    static Intent started() {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    static EditText card(PickLocationActivity activity, int position, int id) {
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.pickLocationCardList);
        return (EditText) cards.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
