package me.selnelin.consumer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import me.selnelin.consumer.server.ConsumerServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and the world hold for the tests: the backend replacement (one per test run, at
 * the port of serverconfig.properties), the phone's own services, and the push channel.
 */
final class AppTestSupport {
    static final ConsumerServer SERVER = startServer();

    private static ConsumerServer startServer() {
        try {
            return new ConsumerServer().start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets what a phone holds: its IMEI and line, a SIM country, and a location fix. */
    static void phone(String imei) {
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(imei);
        shadowOf(telephony).setLine1Number("81234567890");
        shadowOf(telephony).setSimCountryIso("id");
        shadowOf(telephony).setSubscriberId("510" + imei);
        shadowOf(telephony).setNetworkOperatorName("Telkomsel");
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.175392);
        fix.setLongitude(106.827153);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the main looper until the background work (HTTP tasks) is done and nothing is left. */
    static void settle() {
        until(() -> true);
    }

    /** Runs the main looper and the background work until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            boolean busy = serialBusy() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            if (quiet > 2 && condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** AsyncTask.execute runs tasks one by one; one is in hand from its hand-over until its result is posted. */
    private static boolean serialBusy() {
        try {
            Object serial = AsyncTask.SERIAL_EXECUTOR;
            Field active = serial.getClass().getDeclaredField("mActive");
            Field tasks = serial.getClass().getDeclaredField("mTasks");
            active.setAccessible(true);
            tasks.setAccessible(true);
            synchronized (serial) {
                return active.get(serial) != null || !((Collection<?>) tasks.get(serial)).isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity started from anywhere in the app, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs in as a cash-trip guest from the landing screen, as a user does; leaves no started activity queued. */
    static void guestSignIn(String imei) {
        phone(imei);
        Robolectric.buildActivity(LandingActivity.class).setup().get().showPickServicePage(null);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        while (nextStarted() != null) {
        }
    }

    /** Delivers the server's queued push messages to the app as GCM does. */
    static int deliverPushes() {
        int count = 0;
        for (Map<String, String> push : SERVER.takePushes()) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (Map.Entry<String, String> extra : push.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
            context().sendBroadcast(intent);
            count++;
        }
        settle();
        return count;
    }
}
