package me.selnelin.consumer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void signedOutShowsSignInRegisterFacebookAndCashTrip() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertEquals(Arrays.asList("Sign in", "Register", "Sign in with Facebook", "Book a cash trip without an account"),
                shownButtons(activity.findViewById(R.id.landingMainLayout), new ArrayList<String>()));
    }

    static List<String> shownButtons(View view, List<String> texts) {
        if (view.isShown() && view instanceof Button) {
            texts.add(((Button) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownButtons(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
