/*
 * Checks lyRouter.routeByStatus on the context from AppTestSupport. A status of 0 or 1 opens
 * PickServiceActivity with that status in the "status" extra, 7 opens RegisterActivity, and 8
 * starts nothing.
 */
package me.selnelin.consumer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.library.lyRouter;

import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LyRouterTest {
    private final lyRouter router = new lyRouter(context());

    @Test
    public void statusUpToOneOpensTheServiceListSevenRegistersAndAboveSevenOpensNothing() {
        router.routeByStatus(1);
        Intent intent = nextStarted();
        assertEquals(PickServiceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("status", 0));
        // The NEW_TASK flag is required when an activity is started from a context that is not
        // itself an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        router.routeByStatus(0);
        // The default of -1 makes a missing extra fail the check rather than read as 0.
        assertEquals(0, nextStarted().getIntExtra("status", -1));
        router.routeByStatus(7);
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        router.routeByStatus(8);
        assertNull(nextStarted());
    }
}
