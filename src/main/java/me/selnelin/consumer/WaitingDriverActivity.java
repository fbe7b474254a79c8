/*
 * Shows the screen a customer sees while waiting for the driver on one sales order. It loads the
 * order's bill, fills in the driver's name, plate, phone and picture, puts a green pickup marker
 * on a Google map, and counts down the minutes to the driver's estimated arrival. The order id
 * comes from the launching intent, or else from the "user information preference" file, and is
 * written back there. One Handler runs two self-reposting Runnables: one polls the driver's
 * location every 30 seconds while the map is visible, and the other refreshes the countdown every
 * minute. onStop removes both, and onResume reloads the details and restarts polling if the map is
 * showing.
 */
package me.selnelin.consumer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.ImageHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.library.lyLocationManager;
import me.selnelin.consumer.service.ImageService;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.vo.DriverDetailVo;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingDriverActivity extends lyBaseActionBarActivity implements OnMapReadyCallback {

    /**
     * Order whose bill and driver location are requested. 0 means the intent carried none, and the
     * stored "order id" is used instead.
     */
    private int salesOrderId = 0;


    private GoogleMap mMap;

    /**
     * Chooses driverImgSmall over driverImg for the loaded picture. alreadyScale starts as its
     * negation, so with requiredScale false the header images are never scaled down.
     */
    private boolean requiredScale;
    private boolean alreadyScale;
    /**
     * Driver's current position. It is removed and re-added on each location fix, so at most one
     * driver marker is on the map.
     */
    private Marker marker;
    /**
     * Added once, on the first bill load after the map is ready.
     */
    private Marker pickUpMarker;
    /**
     * Flipped by toggleHeader. It is true while the map section is visible, and location polling
     * runs only then.
     */
    private boolean mapIsShown;
    /**
     * Time of the request that last brought a location fix. It stays null until the first fix,
     * which makes checkDriverLocation fetch immediately.
     */
    private Date previousDate;
    private DriverDetailVo driverDetailVo;
    /**
     * Keeps startRepeatingTask from starting a second chain of mStatusChecker posts while one is
     * already scheduled.
     */
    private boolean isPartnerLocationStarted;
    /**
     * Set by the first updateETD, so later bill loads do not start another countdown chain. onStop
     * clears it.
     */
    private boolean isETDTimerStarted;
    private Handler mHandler;
    private boolean partnerArrived;
    /**
     * Whole minutes left until the ETD. Each countdown tick decrements it.
     */
    private long dateDiff;
    private boolean showCancelButton;
    /**
     * True when the user has not "already sign in". The first successful bill load then shows the
     * cash-trip alert once and clears it.
     */
    private boolean onCreated = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_driver);

        // Preference file shared with the rest of the app, holding the order id, page and driver
        // state.
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);

        salesOrderId = getIntent().getIntExtra("sales_order_id", 0);
        showCancelButton = getIntent().getBooleanExtra("showCancelButton", false);

        if (salesOrderId == 0) {
            salesOrderId = settings.getInt("order id", 0);
        }


        setTitleColor(Color.BLUE);
        // Persists that the waiting page is showing and which order it belongs to.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("show page", CommonConstants.PAGE_WAITING);
        editor.putInt("order id", salesOrderId);
        editor.commit();

        getResources().getDisplayMetrics();


        requiredScale = false;
        alreadyScale = !requiredScale;

        // On recreation the fragment manager restores the map fragment itself; adding it again
        // would stack a second map, so the restored one is asked for its map.
        if (savedInstanceState == null) {
            setUpMapIfNeeded();
        } else {
            ((MapFragment) getFragmentManager().findFragmentById(R.id.id_content)).getMapAsync(this);
        }

        // Both Runnables post to this Handler. It is created on the main thread, so their UI work
        // runs there.
        mHandler = new Handler();

        onCreated = !settings.getBoolean("already sign in", false);
    }

    /**
     * The map arrives asynchronously through onMapReady, so mMap can still be null when the first
     * bill response arrives. loadDriverDetails checks for that before adding the pickup marker.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            MapFragment mapFragment = MapFragment.newInstance();
            mapFragment.getMapAsync(this);

            FragmentTransaction fragmentTransaction =
                    getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_content, mapFragment);
            fragmentTransaction.commit();
        }
    }


    /**
     * Scales from the current measured size. For example, a 200 px high background at 0.75 becomes
     * 150 px. Setting alreadyScale makes it a one-time step.
     */
    private void scaleDown(float percent) {
        ImageView imgBackground = (ImageView) findViewById(R.id.imgBackground);
        ImageView driverImg = (ImageView) findViewById(R.id.driverImgDefault);

        imgBackground.getLayoutParams().height = Math.round(imgBackground.getHeight() * percent);
        imgBackground.getLayoutParams().width = Math.round(imgBackground.getWidth() * percent);
        imgBackground.requestLayout();


        driverImg.getLayoutParams().height = Math.round(driverImg.getHeight() * percent);
        driverImg.getLayoutParams().width = Math.round(driverImg.getWidth() * percent);
        driverImg.requestLayout();

        alreadyScale = true;
    }

    /**
     * Requests the bill for the stored order and, on success, fills the driver header, pickup
     * marker, countdown and Start button. It runs on every onResume, so each step below guards
     * against repeating once-only work.
     */
    private void loadDriverDetails() {

        OrderService orderService = new OrderService(this);
        orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {

            //Define http status variable
            private final int FORBIDDEN = 403;


            @Override
            public void onSuccess(String jsonString, Date responseTime) {

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject driverDetail = jsonObject.getJSONObject("partner_user");
                    String pictureURL = driverDetail.optString("picture");

                    // A fresh value object each load. The picture bytes are added later by
                    // initDriverImage's callback.
                    driverDetailVo = new DriverDetailVo();

                    driverDetailVo.setDriverName(driverDetail.optString("first_name") + " " + driverDetail.optString("last_name"));

                    // org.json optString returns "" for a missing key. The plate therefore falls
                    // back to "ID-JK-CRE" whenever "ID-JK-TNU" is absent or empty.
                    if (driverDetail.optString("ID-JK-TNU") != null && !driverDetail.optString("ID-JK-TNU").isEmpty()) {
                        driverDetailVo.setLicensePlate(driverDetail.optString("ID-JK-TNU"));
                    } else {
                        driverDetailVo.setLicensePlate(driverDetail.optString("ID-JK-CRE"));
                    }

                    // Country code and mobile are joined directly. If both are missing the result
                    // is blank, and the call and SMS buttons stay disabled.
                    driverDetailVo.setPhoneNumber(driverDetail.optString("country_code") + driverDetail.optString("mobile"));

                    if (!StringHelper.isBlank(driverDetailVo.getPhoneNumber())) {
                        enableCallAndSMSButton();
                    }

                    // The camera centres on the pickup point only if no driver marker exists yet.
                    // Otherwise the driver's position keeps the focus.
                    if (pickUpMarker == null && mMap != null) {
                        LatLng pickUpLatLng = new LatLng(Double.parseDouble(jsonObject.optString("from_location_lat")), Double.parseDouble(jsonObject.optString("from_location_lng")));
                        pickUpMarker = mMap.addMarker(new MarkerOptions().position(pickUpLatLng));
                        pickUpMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

                        if(marker == null) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(pickUpLatLng));
                        }

                    }

                    // The countdown starts only once, and only when "etd" is present and not the
                    // literal "null".
                    if (!isETDTimerStarted && !StringHelper.isBlank(jsonObject.optString("etd")) && !"null".equals(jsonObject.optString("etd"))) {
                        if (!partnerArrived) {
                            try {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                                // Appending " UTC" with the z pattern makes the server time parse
                                // as UTC. The gap to the response time is cut to whole minutes.
                                // For example, an etd of 12:20:30 with a response at 12:08:00
                                // gives 750000 ms / 60000 = 12, not 12.5.
                                Date etd = formatter.parse(jsonObject.optString("etd") + " UTC");

                                dateDiff = (etd.getTime() - responseTime.getTime()) / (60 * 1000);
                            } catch (Exception ex) {

                            }
                            // Running the Runnable directly shows the first value now and
                            // schedules the next tick 60 s later. If parsing failed, dateDiff
                            // keeps its earlier value.
                            mETDChecker.run();
                        }


                        // Mirrors toggleHeader: the next-button section shows only while the map
                        // is hidden.
                        View nextBtnSection = findViewById(R.id.nextBtnSection);
                        nextBtnSection.setVisibility(mapIsShown ? View.GONE : View.VISIBLE);

                    }

                    setDriverDetail(driverDetailVo);
                    initDriverImage(pictureURL);

                    saveDriverNameAndImg(driverDetailVo.getDriverName(), driverDetail.optString("picture"));


                    // The Start button appears once the trip is "in-progress" or "completed", and
                    // no branch hides it again.
                    if ("in-progress".equals(jsonObject.optString("status")) || "completed".equals(jsonObject.optString("status"))) {
                        findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
                    }

                    if (!alreadyScale) {
                        scaleDown(0.75f);
                    }

                    if (onCreated) {
                        onCreated = false;
                        showAlert(WaitingDriverActivity.this, String.format(getResources().getString(R.string.cash_trip_call_driver), driverDetailVo.getDriverName()));
                    }

                } catch (Exception ex) {
                }

            }

            // A 403 gets a fixed title and message. A JSON error body supplies "error_description"
            // with no title. A blank body or "**Exception**" gets the offline alert.
            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                String msg = "";
                String title = null;
                switch (statusCode) {
                    case FORBIDDEN:
                        title = getResources().getString(R.string.app_name);
                        msg = getResources().getString(R.string.alert_user_not_match);
                        break;
                    default:
                        if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            try {
                                JSONObject mErrorJsonObject = new JSONObject(defaultErrorJson);
                                msg = mErrorJsonObject.optString("error_description");

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        } else {
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }

                showAlert(WaitingDriverActivity.this, title, msg);
            }
        });
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        // Reads the id that onResume has just written to preferences.
        orderService.getBill(settings.getInt("order id", 0));
    }

    private void enableCallAndSMSButton() {
        View btnCall = findViewById(R.id.btnCall);
        btnCall.setEnabled(true);

        View btnSMS = findViewById(R.id.btnSMS);
        btnSMS.setEnabled(true);
    }

    private void saveDriverNameAndImg(String driverName, String profilePicUrl) {
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("driver name", driverName);
        editor.putString("driver image url", profilePicUrl);
        editor.commit();
    }

    private void setDriverDetail(DriverDetailVo driverDetailVo) {

        this.driverDetailVo = driverDetailVo;

        TextView driverName = (TextView) findViewById(R.id.driverName);
        driverName.setText(driverDetailVo.getDriverName());

        Button licensePlate = (Button) findViewById(R.id.licensePlate);
        licensePlate.setText(driverDetailVo.getLicensePlate());
    }

    /**
     * Blank URLs skip the download and leave the default image in place. On a bitmap, the rounded
     * copy replaces the default view, and PNG bytes are kept on the current driverDetailVo.
     */
    private void initDriverImage(String profilePicUrl) {

        if (!StringHelper.isBlank(profilePicUrl)) {
            ImageService imageService = new ImageService(this);
            imageService.setImageServiceCallBackListener(new ImageService.ImageServiceCallBackListener() {
                @Override
                public void imageServiceCallback(Bitmap src) {

                    if (src != null) {
                        ImageView driverImgDefault = (ImageView) findViewById(R.id.driverImgDefault);
                        driverImgDefault.setVisibility(View.GONE);

                        // With requiredScale false, this is always driverImg.
                        ImageView driverImg = (ImageView) findViewById(requiredScale ? R.id.driverImgSmall : R.id.driverImg);
                        driverImg.setImageDrawable(ImageHelper.conventToRoundedImage(src, getApplicationContext()));
                        driverImg.setVisibility(View.VISIBLE);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        src.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        driverDetailVo.setDriverImage(baos.toByteArray());
                    }
                }
            });
            imageService.getRoundImage("driver image", profilePicUrl);

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The call and SMS buttons are enabled only after a phone number loads, so driverDetailVo is
     * set by the time they are clicked. ACTION_CALL dials directly instead of opening the dialer.
     */
    public void onCall(View view) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + driverDetailVo.getPhoneNumber()));

        startActivity(callIntent);
    }

    /**
     * Click handler for the Start button, not the lifecycle onStart. It reports "service-started"
     * before opening TravelingActivity with CLEAR_TOP.
     */
    public void onStart(View view) {

        lyLocationManager locationManager = new lyLocationManager(this);

        //Send service-started to server
        locationManager.sendLocationToServer("service-started", "", "");

        Intent drivingIntent = new Intent(WaitingDriverActivity.this, TravelingActivity.class);
        drivingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(drivingIntent);
    }


    public void sendSMS(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:" + driverDetailVo.getPhoneNumber()));
        startActivity(sendIntent);
    }

    @Override
    public void onBackPressed() {

        //keep the task running in the background instead of finishing it
        moveTaskToBack(true);

    }

    @Override
    public void onResume() {
        // The subtitle uses salesOrderId before it is re-read from the intent further down, so it
        // shows the value from onCreate or the previous resume.
        getSupportActionBar().setSubtitle("#" + salesOrderId);

        super.onResume();

        //alert when the driver has arrived at the pickup place
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);

        // One-shot alert: the flag is removed after it is shown, so the 500 ms vibration and
        // notification sound happen once per arrival.
        if (settings.getBoolean("partner arrived alert", false)) {

            showAlert(this, getResources().getString(R.string.alert_driver_arrived));

            SharedPreferences.Editor editor = settings.edit();
            editor.remove("partner arrived alert");
            editor.commit();
            Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vib.vibrate(500);

            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(this, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        partnerArrived = settings.getBoolean("partner arrived", false);

        // After arrival the cancel button is hidden, the fixed "arrived" text replaces the
        // countdown, and pending countdown ticks are dropped. loadDriverDetails also skips
        // starting a new countdown while partnerArrived is true.
        if (partnerArrived) {
            Button btnCancelOrder = (Button) findViewById(R.id.btnCancelOrder);
            btnCancelOrder.setVisibility(View.GONE);

            TextView estTime = (TextView) findViewById(R.id.estTime);
            estTime.setVisibility(View.VISIBLE);
            estTime.setText(getResources().getString(R.string.etdArrived));
            mHandler.removeCallbacks(mETDChecker);
        }

        // Picks up any intent set in onNewIntent, falling back to the stored id.
        salesOrderId = getIntent().getIntExtra("sales_order_id", 0);
        if (salesOrderId == 0) {
            salesOrderId = settings.getInt("order id", 0);
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("order id", salesOrderId);
        editor.commit();

        // showCancelButton runs after partnerArrived is refreshed above, so it never reveals the
        // button once the driver has arrived.
        loadDriverDetails();
        showCancelButton();
        checkRunRoutine();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads the order id from the newest intent.
        setIntent(intent);
        // showCancelButton() in the following onResume only ever reveals the button and never hides
        // it, and not once the partner has arrived.
        showCancelButton = intent.getBooleanExtra("showCancelButton", false);
    }

    public void cancelClick(View v) {
        Intent cancelBookingIntent = new Intent(this, CancelBookingActivity.class);
        startActivity(cancelBookingIntent);
    }

    private void showCancelButton() {
        Button btnCancel = (Button) findViewById(R.id.btnCancelOrder);

        if(showCancelButton && !partnerArrived) {
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap becomes non-null only here. Until then, loadDriverDetails skips the pickup marker.
        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(false);

        mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }

    /**
     * Visibilities are computed from the old mapIsShown before it flips. For example, from false
     * the map and back section appear, the image and next sections hide, mapIsShown becomes true,
     * and polling starts.
     */
    public void toggleHeader(View v) {
        View driverImgSection = findViewById(R.id.driverImgSection);
        driverImgSection.setVisibility(mapIsShown ? View.VISIBLE : View.GONE);

        View mapSection = findViewById(R.id.id_content);
        mapSection.setVisibility(!mapIsShown ? View.VISIBLE : View.GONE);

        View nextBtnSection = findViewById(R.id.nextBtnSection);
        nextBtnSection.setVisibility(mapIsShown ? View.VISIBLE : View.GONE);

        View backBtnSection = findViewById(R.id.backBtnSection);
        backBtnSection.setVisibility(!mapIsShown ? View.VISIBLE : View.GONE);

        mapIsShown = !mapIsShown;


        checkRunRoutine();
    }

    private void checkRunRoutine(){
        if(mapIsShown) {
            startRepeatingTask();
        } else {
            stopRepeatingTask();
        }
    }


    /**
     * Sets the started flag before fetching, so a startRepeatingTask call during this tick does
     * not start a second chain.
     */
    private void checkDriverLocation() {

        isPartnerLocationStarted = true;
        if (previousDate == null) {

            updateDriverLocation();

        } else {
            Date currentDate = new Date();

            long dateDiff = currentDate.getTime() - previousDate.getTime();

            // The quotient is in seconds, so once a fix exists the check passes 29 s after the
            // request that brought it. With the 30 s repost, every tick refetches.
            long diffInSec = dateDiff / 1000;

            Log.wtf("test sleep", "" + dateDiff);
            if (diffInSec >= 29) {
                updateDriverLocation();

            }
        }
    }

    private void updateDriverLocation() {
        // Captured before the request, so the 29 s gap in checkDriverLocation is measured from
        // when the request was sent.
        final Date requestDate = new Date();
        OrderService orderService = new OrderService(this);
        orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {

            @Override
            public void onSuccess(String jsonString, Date responseTime) {

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    String strLat = jsonObject.optString("lat");
                    String strLng = jsonObject.optString("lng");

                    if (!StringHelper.isBlank(strLat) && !StringHelper.isBlank(strLng)) {
                        // The poll timestamp, the time of the request, only advances when both
                        // coordinates are present. An empty reply leaves previousDate alone, so the
                        // next tick retries.
                        previousDate = requestDate;

                        // Removing the old marker first keeps only one driver marker on the map.
                        if(marker!=null)
                            marker.remove();

                        LatLng coordinate = new LatLng(Double.parseDouble(strLat), Double.parseDouble(strLng));
                        // The camera follows each new driver position.
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate));

                        marker = mMap.addMarker(new MarkerOptions().position(coordinate));
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.taksi_location_manager));
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onFailed(int statusCode, String errorText) {

            }
        });
        orderService.getPartnerLocation(salesOrderId);
    }

    /**
     * Below 5 minutes a fixed text is shown. Otherwise the current value is shown and then
     * decremented. From 7, the ticks show 7, 6, 5, then the within-5-minutes text once dateDiff
     * reaches 4.
     */
    private void updateETD() {
        isETDTimerStarted = true;
        TextView estTime = (TextView) findViewById(R.id.estTime);
        estTime.setVisibility(View.VISIBLE);

        if (dateDiff < 5) {
            estTime.setText(getResources().getString(R.string.etdWithin5min));
        } else {
            estTime.setText(String.format(getResources().getString(R.string.etd), dateDiff--));
        }
    }


    /**
     * Does one check and then reposts itself every 30 s. Only removeCallbacks in stopRepeatingTask
     * ends the chain.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            checkDriverLocation();
            mHandler.postDelayed(mStatusChecker, 30000);
        }
    };

    /**
     * Refreshes the countdown and reposts itself every 60 s. It is removed on arrival and in
     * onStop.
     */
    Runnable mETDChecker = new Runnable() {
        @Override
        public void run() {
            updateETD();
            mHandler.postDelayed(mETDChecker, 60000);
        }
    };

    /**
     * Runs the first tick synchronously, and only if no chain is running.
     */
    void startRepeatingTask() {
        if (!isPartnerLocationStarted) {
            mStatusChecker.run();
        }
    }

    /**
     * Dropping pending ticks and clearing the flag lets the next startRepeatingTask begin a new
     * chain.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
        isPartnerLocationStarted = false;
    }

    /**
     * Both chains stop while the screen is not visible. Clearing isETDTimerStarted lets the bill
     * load in the next onResume restart the countdown from a freshly computed dateDiff.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRepeatingTask();
        mHandler.removeCallbacks(mETDChecker);
        isETDTimerStarted = false;
    }


}
