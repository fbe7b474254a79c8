package me.selnelin.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.server.ConsumerServer;
import me.selnelin.consumer.service.QuotationService;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.LocationDetailVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and the world hold for the tests: the backend replacement (one per test run, at
 * the port of serverconfig.properties), the phone's own services and geocoder, and the push channel;
 * and the steps that several test classes share.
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

    /** Takes a cash trip from the landing screen, as a user does; returns the screen the app opens. */
    static Intent cashTrip(String imei) {
        phone(imei);
        Robolectric.buildActivity(LandingActivity.class).setup().get().showPickServicePage(null);
        return awaitStarted();
    }

    /** Signs in as a cash-trip guest from the landing screen; leaves no started activity queued. */
    static void guestSignIn(String imei) {
        cashTrip(imei);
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

    // ---------------------------------------------------------------- what the app keeps and shows

    /** The app's own preferences: the session, the order and the stage the app is at. */
    static SharedPreferences prefs() {
        return context().getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
    }

    /** The id of the order the app keeps, or 0. */
    static int orderId() {
        return prefs().getInt("order id", 0);
    }

    /** Waits for the app to start a screen, and returns its intent. */
    static Intent awaitStarted() {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** Runs the app until actual gives expected (the app's requests answer in the background); fails with both otherwise. */
    static void awaitEquals(Object expected, Supplier<Object> actual) {
        try {
            until(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, actual.get());
        }
    }

    /** The message of the last alert shown (loading dialogs left out), or null. */
    static String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
            }
        }
        return null;
    }

    /** Waits for the app to answer with an alert (the loading dialog gone), and returns its message. */
    static String awaitAlert() {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return alertMessage();
    }

    /** The text of the screen's text view (or input) with this id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into the screen's input with this id. */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown button that carries the text. */
    static void click(Activity activity, int text) {
        View button = withText(activity.getWindow().getDecorView(), activity.getString(text));
        assertTrue(button != null);
        button.performClick();
    }

    /** The shown view of the tree whose text is this text, or null. */
    static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown buttons of the tree, in layout order. */
    static List<String> shownButtons(View view) {
        return shownTexts(view, Button.class::isInstance, new ArrayList<String>());
    }

    /** The texts of the shown text views that have an id (inputs left out), in layout order. */
    static List<String> shownTexts(View view) {
        return shownTexts(view, text -> !(text instanceof EditText) && text.getId() != View.NO_ID, new ArrayList<String>());
    }

    private static List<String> shownTexts(View view, Predicate<TextView> which, List<String> texts) {
        if (view.isShown() && view instanceof TextView && which.test((TextView) view)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), which, texts);
            }
        }
        return texts;
    }

    /** Taps the row and picks the entry at this index on the wheel it opens. */
    static void pickOnWheel(View row, int index) {
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    // ---------------------------------------------------------------- accounts

    private static final AtomicInteger SEQ = new AtomicInteger();

    /** An email address no other account holds. */
    static String newEmail() {
        return "user" + System.nanoTime() + "." + SEQ.incrementAndGet() + "@example.com";
    }

    /** A mobile number no other account holds. */
    static String newMobile() {
        return String.format("8%06d%03d", System.currentTimeMillis() % 1000000, SEQ.incrementAndGet() % 1000);
    }

    /** Makes an account at the server, as an earlier run of the app would have; returns its email. */
    static String account(String password, boolean verified) throws Exception {
        String email = newEmail();
        token(email, password, verified);
        return email;
    }

    /** Makes an account at the server and returns an access token of it. */
    static String token(String email, String password, boolean verified) throws Exception {
        Properties config = new Properties();
        config.load(context().getAssets().open("serverconfig.properties"));
        call("POST", config.getProperty("urlEPRegister"), null, "first_name=Ayu&last_name=Lestari&country_code=62&mobile="
                + newMobile() + "&email=" + email + "&password=" + password + "&password_confirmation=" + password);
        String token = new JSONObject(call("POST", config.getProperty("urlEPSignIn"), null, "grant_type=password&client_id="
                + config.getProperty("clientId") + "&client_secret=" + config.getProperty("clientSecret")
                + "&username=" + email + "&password=" + password)).getString("access_token");
        if (verified) {
            call("PUT", config.getProperty("urlEPVerifyMobile") + "/" + SERVER.getVerificationCode(email), token, "");
        }
        return token;
    }

    private static String call(String method, String path, String token, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertFalse(path + " answered " + connection.getResponseCode(), connection.getResponseCode() >= 400);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** A signed-in user's session as the phone holds it; returns the user's email. */
    static String signedIn(String imei) throws Exception {
        phone(imei);
        String email = newEmail();
        prefs().edit().putBoolean(CommonConstants.ALREADY_SIGN_IN, true)
                .putString(CommonConstants.ACCESS_TOKEN, token(email, "secret1", true)).commit();
        return email;
    }

    /** Opens the register form from the landing screen, as a user does. */
    static RegisterActivity openRegister(String imei) {
        phone(imei);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        click(landing, R.string.button_register);
        return Robolectric.buildActivity(RegisterActivity.class, nextStarted()).setup().get();
    }

    /** Types a new user's names, the email, mobile, password and its confirmation into the register form. */
    static void fillRegister(RegisterActivity activity, String email, String mobile, String password, String confirmation) {
        type(activity, R.id.txtUserDetailFirstName, "Ayu");
        type(activity, R.id.txtUserDetailLastName, "Lestari");
        type(activity, R.id.txtUserDetailEmail, email);
        type(activity, R.id.txtUserDetailMobile, mobile);
        type(activity, R.id.txtRegPassword, password);
        type(activity, R.id.txtRegConfirmPassword, confirmation);
    }

    /** Signs in on the sign-in screen, as a user does; returns the screen the app opens next. */
    static Intent signIn(String email, String password) {
        return fillAndSignIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), email, password);
    }

    /** Types the email and password, signs in and returns the screen the app opens next. */
    static Intent fillAndSignIn(SignInActivity activity, String email, String password) {
        type(activity, R.id.txtSignInEmail, email);
        type(activity, R.id.txtSignInPassword, password);
        activity.findViewById(R.id.btnSignIn).performClick();
        return awaitStarted();
    }

    // ---------------------------------------------------------------- booking, step by step

    /** Takes a cash trip from the landing screen and picks the service on the list it opens: the place picking screen. */
    static ActivityController<PickLocationActivity> openPickLocation(String imei, int service) {
        return pickService(openServiceList(cashTrip(imei)), service);
    }

    /** Opens the service list the app started, which offers the three services. */
    static PickServiceActivity openServiceList(Intent intent) {
        assertEquals(PickServiceActivity.class.getName(), intent.getComponent().getClassName());
        PickServiceActivity activity = Robolectric.buildActivity(PickServiceActivity.class, intent).setup().get();
        settle();
        assertEquals(Arrays.asList("Transport", "Courier", "Shopping"), shownTexts(activity.findViewById(R.id.pickServiceList)));
        return activity;
    }

    /** Taps the service (1 to 3) on the service list, and opens the place picking screen it starts. */
    static ActivityController<PickLocationActivity> pickService(PickServiceActivity list, int service) {
        ListView rows = (ListView) list.findViewById(R.id.pickServiceList);
        rows.performItemClick(rows.getChildAt(service - 1), service - 1, service - 1);
        ActivityController<PickLocationActivity> controller = Robolectric.buildActivity(PickLocationActivity.class, nextStarted()).setup();
        settle();
        return controller;
    }

    /** Opens the map from the card's address, taps the point, uses that location and comes back. */
    static void pickOnMap(ActivityController<PickLocationActivity> controller, int position, LatLng point) {
        card(controller.get(), position, R.id.lblLocationAddress).performClick();
        Intent mapIntent = nextStarted();
        controller.pause().stop();
        MapActivity map = openMap(mapIntent);
        tap(map, point);
        assertEquals(searchBox(map).getText().toString(), useThisLocation(map).getName());
        shadowOf(controller.get()).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        controller.restart().start().resume();
        settle();
    }

    /** The input with this id on the place picking screen's card at this position. */
    static EditText card(PickLocationActivity activity, int position, int id) {
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.pickLocationCardList);
        return (EditText) cards.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Opens the drawer, taps the entry and returns the screen started. */
    static Intent choose(PickLocationActivity activity, int position) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Intent started = awaitStarted();
        settle();
        assertNull(nextStarted());
        return started;
    }

    /** Presses Next once it is enabled: gives the intent it starts. */
    static Intent pressNext(PickLocationActivity activity) {
        until(() -> activity.findViewById(R.id.btnNext).isEnabled());
        activity.findViewById(R.id.btnNext).performClick();
        return awaitStarted();
    }

    /** The extras screen as Next opens it after From and To of a new transport booking are picked. */
    static PickLocationExtraActivity openExtras(String imei) {
        ActivityController<PickLocationActivity> controller = openPickLocation(imei, 1);
        pickOnMap(controller, 0, THAMRIN);
        pickOnMap(controller, 1, SENAYAN);
        PickLocationExtraActivity activity = Robolectric.buildActivity(PickLocationExtraActivity.class, pressNext(controller.get()))
                .setup().get();
        settle();
        return activity;
    }

    /** Presses the extras screen's Next button: gives the intent it starts. */
    static Intent confirm(PickLocationExtraActivity activity) {
        pressBottomButton(activity);
        return awaitStarted();
    }

    /** Presses the button at the foot of the screen's layout. */
    static void pressBottomButton(Activity activity) {
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
    }

    /** The payment screen as the extras screen opens it, with Porterage and a tip of 2000 chosen. */
    static SettlePaymentActivity openSettlePayment(String imei) {
        PickLocationExtraActivity extras = openExtras(imei);
        extras.findViewById(R.id.checkBoxContent).performClick();
        ((EditText) extras.findViewById(R.id.freeTextContent)).setText("2000");
        SettlePaymentActivity activity = Robolectric.buildActivity(SettlePaymentActivity.class, confirm(extras)).setup().get();
        settle();
        return activity;
    }

    /** Presses Confirm and Yes on the payment screen: gives the intent the placed order starts. */
    static Intent placeOrder(SettlePaymentActivity activity) {
        pressBottomButton(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to place this order?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitStarted();
    }

    // ---------------------------------------------------------------- the trip

    /**
     * Signs in as a guest and places a transport order from Monas to Bundaran HI the way
     * PickLocationFragment and SettlePaymentActivity do; returns the intent that opens
     * OrderConfirmActivity.
     */
    static Intent placeOrder(String imei, double tips, ExtraItemVo... extras) {
        SERVER.takePushes();
        guestSignIn(imei);
        final PickSummaryVo pick = new PickSummaryVo();
        pick.setPickNow(true);
        pick.setFromLocationName("Monas");
        pick.setFromLocationLatLng(new LatLng(-6.175392, 106.827153));
        pick.setToLocationName("Bundaran HI");
        pick.setToLocationLatLng(new LatLng(-6.195026, 106.823056));
        QuotationService quotationService = new QuotationService(Robolectric.buildActivity(Activity.class).setup().get());
        quotationService.setQuotationServiceCallBackListener(new QuotationService.QuotationServiceCallBackListener() {
            @Override
            public void onSuccess(String jsonString) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    pick.setQuotationId(json.getInt("quotation_id"));
                    pick.setBasicPrice(json.getDouble("fare"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
            }
        });
        quotationService.createQuotation(pick, 1);
        until(() -> pick.getQuotationId() > 0);

        ExtraItemVo tipsVo = new ExtraItemVo();
        tipsVo.setQuantity(1);
        tipsVo.setCost(tips);
        ActivityController<SettlePaymentActivity> settlePayment = Robolectric.buildActivity(SettlePaymentActivity.class,
                new Intent(context(), SettlePaymentActivity.class).putExtra("pickSummaryVo", pick)
                        .putParcelableArrayListExtra("extraItemList", new ArrayList<>(Arrays.asList(extras)))
                        .putExtra("tipsVo", tipsVo)).setup();
        settlePayment.get().onConfirm(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        settlePayment.pause().stop();
        Intent intent = nextStarted();
        assertEquals(OrderConfirmActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Places an order and moves it on as the partner would, up to the trip being under way. */
    static int startTrip(String imei, double tips, ExtraItemVo... extras) {
        placeOrder(imei, tips, extras);
        int id = orderId();
        SERVER.partner().accept(id);
        SERVER.partner().pickUp(id);
        SERVER.partner().startTrip(id);
        SERVER.takePushes();
        return id;
    }

    /** Opens the screen that the app started last, on top of the one in front, and waits for its requests. */
    static <T extends Activity> ActivityController<T> openNext(ActivityController<?> from, Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        from.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        from.stop();
        settle();
        return opened;
    }

    /** Opens WaitingDriverActivity as the accept push routes it, once the partner's details have loaded. */
    static ActivityController<WaitingDriverActivity> openWaiting(ActivityController<?> from) {
        ActivityController<WaitingDriverActivity> waiting = openNext(from, WaitingDriverActivity.class);
        awaitEquals("Budi Santoso", () -> text(waiting.get(), R.id.driverName));
        return waiting;
    }

    // ---------------------------------------------------------------- the map

    /** Two points whose addresses the phone's geocoder knows. */
    static final LatLng THAMRIN = new LatLng(-6.1935, 106.8230);
    static final LatLng SENAYAN = new LatLng(-6.2250, 106.7990);

    /** Opens the map and waits for the address of its first marker. */
    static MapActivity openMap(Intent intent) {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        until(() -> searchBox(activity).length() > 0);
        return activity;
    }

    /** Taps the map at the point and waits for the point's address in the search box. */
    static void tap(MapActivity activity, LatLng point) {
        String before = searchBox(activity).getText().toString();
        mapOf(activity).getOnMapClickListener().onMapClick(point);
        until(() -> !before.equals(searchBox(activity).getText().toString()));
    }

    /** The map the map screen shows. */
    static GoogleMap mapOf(MapActivity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentByTag("lyMap")).getMap();
    }

    /** The map screen's search box, which shows the address of the chosen point. */
    static AutoCompleteTextView searchBox(MapActivity activity) {
        return (AutoCompleteTextView) activity.findViewById(R.id.autocomplete);
    }

    /** Taps the marker's "use this location" window and gives the place the screen returns. */
    static LocationDetailVo useThisLocation(MapActivity activity) {
        Marker marker = mapOf(activity).getMarkers().get(0);
        assertEquals("Use this location", marker.getTitle());
        mapOf(activity).getOnInfoWindowClickListener().onInfoWindowClick(marker);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("locationDetailVo");
    }

    /** A point as "latitude,longitude", to compare places. */
    static String at(LatLng point) {
        return point.latitude + "," + point.longitude;
    }

    /** The phone's geocoder: it knows the addresses of a few points in Jakarta, and no others. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        private static final Map<String, Address> ADDRESSES = new ConcurrentHashMap<>();

        static {
            know(-6.175392, 106.827153, "Jl. Medan Merdeka Barat", "Gambir, Jakarta Pusat");
            know(THAMRIN.latitude, THAMRIN.longitude, "Jl. M.H. Thamrin No.10", "Menteng, Jakarta Pusat");
            know(SENAYAN.latitude, SENAYAN.longitude, "Jl. Asia Afrika", "Gelora, Jakarta Pusat");
        }

        private static void know(double lat, double lng, String street, String area) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, street);
            address.setAddressLine(1, area);
            address.setCountryCode("ID");
            address.setCountryName("Indonesia");
            ADDRESSES.put(String.format(Locale.ROOT, "%.4f,%.4f", lat, lng), address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            Address address = ADDRESSES.get(String.format(Locale.ROOT, "%.4f,%.4f", latitude, longitude));
            if (address != null && maxResults > 0) {
                found.add(address);
            }
            return found;
        }
    }
}
