package me.selnelin.consumer;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static me.selnelin.consumer.AppTestSupport.guestSignIn;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static me.selnelin.consumer.AppTestSupport.prefs;
import static me.selnelin.consumer.AppTestSupport.settle;
import static me.selnelin.consumer.AppTestSupport.shownTexts;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PickServiceActivityTest {

    @Test
    public void eachServiceOpensPickLocationWithItsCards() {
        guestSignIn("356938035643801");
        PickServiceActivity activity = Robolectric.buildActivity(PickServiceActivity.class).setup().get();
        settle();
        ListView list = (ListView) activity.findViewById(R.id.pickServiceList);

        assertEquals(Arrays.asList("Transport", "Courier", "Shopping"), shownTexts(list));
        assertEquals(Arrays.asList("From", "To"), cards(open(list, 0, 1)));
        PickLocationActivity courier = open(list, 1, 2);
        courier.findViewById(R.id.additionalContact).performClick();
        assertEquals(Arrays.asList("Items", "From", "Contact person", "Pick from contacts", "To", "Contact person"), cards(courier));
        assertEquals(Arrays.asList("Shopping items", "Shop at", "Deliver to"), cards(open(list, 2, 3)));
    }

    /** Taps the service's row and opens the screen it starts; checks the service type it keeps. */
    private static PickLocationActivity open(ListView list, int position, int service) {
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = nextStarted();
        assertEquals(PickLocationActivity.class.getName(), intent.getComponent().getClassName());
        PickLocationActivity activity = Robolectric.buildActivity(PickLocationActivity.class, intent).setup().get();
        settle();
        assertEquals(service, prefs().getInt("service type", 0));
        return activity;
    }

    private static List<String> cards(PickLocationActivity activity) {
        return shownTexts(activity.findViewById(R.id.pickLocationCardList));
    }
}
