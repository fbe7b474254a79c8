/*
 * Opens CallUsActivity and checks each of its four social and website links in turn. Each link
 * must be shown and use LinkMovementMethod. The test clicks its first URLSpan and records the data
 * of the ACTION_VIEW intent that starts. The four recorded URLs are then compared, in order, with
 * the expected list.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallUsActivityTest {

    @Test
    public void opensWithFourWorkingLinks() {
        CallUsActivity activity = Robolectric.buildActivity(CallUsActivity.class).setup().get();

        List<String> opened = new ArrayList<String>();
        // The order of these ids fixes the order of the expected URLs below.
        for (int id : new int[]{R.id.follow_us_on_twitter, R.id.like_us_on_facebook, R.id.follow_us_instagram, R.id.visit_our_website}) {
            TextView link = (TextView) activity.findViewById(id);
            assertTrue(link.isShown() && link.getMovementMethod() instanceof LinkMovementMethod);
            URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
            // URLSpan.onClick starts an ACTION_VIEW intent for the span's URL, so this stands in
            // for a tap on the link text.
            spans[0].onClick(link);
            // Each pass takes the one intent its click started, so a missing start fails on the
            // next line.
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getDataString());
        }
        assertEquals(Arrays.asList("https://example.com/news", "https://example.com/page", "https://example.com/photos",
                "https://example.com/"), opened);
    }
}
