/*
 * Tracks a trip on a map: it marks the order's destination, polls the partner's position every 30
 * seconds through a Handler, and counts an estimated arrival time down once a minute. The order id
 * comes from shared preferences; when it is 0 a list appears instead, and picking a row supplies
 * the id and restarts polling. onResume fetches order details (addresses, destination, ETA) and
 * starts the location loop, while onStop removes both runnables and clears their flags. Ending the
 * trip notifies the server, stops the tracking service and opens billing with the elapsed minutes.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.library.lyLocationManager;
import me.selnelin.consumer.service.OrderService;
import me.selnelin.consumer.service.TrackerService;

import org.json.JSONObject;

public class FriendActivity extends lyBaseActionBarActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; every marker on the screen is added through it.
     */
    private GoogleMap mMap;

    private Marker destinationMarker;
    private Marker vehicleMarker;

    /**
     * When true, the next-button section is hidden as loadDriverDetails handles its reply.
     */
    private boolean mapIsShown;
    /**
     * Guards startRepeatingTask against a second polling loop; set on each tick and cleared by
     * stopRepeatingTask.
     */
    private boolean isVehicleStarted;
    /**
     * Set by the first ETA tick so later order-detail replies do not start another minute loop.
     */
    private boolean isETATimerStarted;

    private Handler mHandler;

    /**
     * Whole minutes until the ETA, taken from the server's response time and lowered by one on
     * each ETA tick.
     */
    private long dateDiff;
    /**
     * 0 means no order is chosen; polling runs only for a positive id.
     */
    private int salesOrderId;

    /**
     * Time of the last location request that returned coordinates; null makes the next tick
     * request at once.
     */
    private Date previousDate;

    protected Location mCurrentLocation;

    /*FRIENDLIST*/
    private String[] friendLabels;
    private int cnt;
    private int[] friendOrderIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend);

        // The map fragment is added only on first creation; a restored one is asked for its map
        // again. mMap stays null until onMapReady runs.
        if (savedInstanceState == null)
            setUpMapIfNeeded();
        else
            ((MapFragment) getFragmentManager().findFragmentById(R.id.id_content)).getMapAsync(this);

        mHandler = new Handler();

        // Same preference file and key that loadDriverDetails reads for its bill request.
        salesOrderId = getSharedPreferences("user information preference", Context.MODE_PRIVATE).getInt("order id", 0);

        if (salesOrderId == 0)
            loadListView();
    }

    private void loadListView() {
        ListView list = (ListView) findViewById(R.id.friendList);
        // friendLabels and friendOrderIds are parallel arrays. A row's position in friendLabels
        // picks the order id from friendOrderIds, so both must keep the same length.
        friendLabels = new String[]{"1", "3", "5", "7", "9", "1", "3", "5", "7", "9", "1", "3", "5", "7", "9", "1", "3", "5", "7", "9"};
        friendOrderIds = new int[]{2, 4, 6, 8, 10, 2, 4, 6, 8, 10, 2, 4, 6, 8, 10, 2, 4, 6, 8, 10};
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, friendLabels);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches from the list to the main layout and restarts polling for the chosen
                // id; resetRepeatingTask clears previousDate, so the new order's position is
                // fetched on the first tick rather than up to 30 seconds later.
                salesOrderId = friendOrderIds[position];
                Log.wtf("position", "" + friendOrderIds[position]);
                parent.setVisibility(View.GONE);
                findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                resetRepeatingTask();
            }
        });
        list.setVisibility(View.VISIBLE);
        View mainLayout = findViewById(R.id.mainLayout);
        // Hidden while the list is shown, so only one of the two is visible at a time.
        mainLayout.setVisibility(View.GONE);
    }

    private void setUpMapIfNeeded() {
        MapFragment mapFragment;
        FragmentTransaction fragmentTransaction;

        // Adds a fragment only while no map has arrived; the map itself is delivered later to
        // onMapReady, which was registered before the commit.
        if (mMap == null) {
            mapFragment = MapFragment.newInstance();
            mapFragment.getMapAsync(this);
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_content, mapFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Zoom level 14 is set once; updateDriverLocation later only pans to the driver and keeps
        // this zoom.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(14));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onEndTravel(View view) {
        AlertDialog dialogMain;

        // The positive button gets a null listener here; its real handler is attached in onShow
        // once the button exists, and that handler dismisses the dialog itself.
        dialogMain = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.warning))
                .setMessage(getText(R.string.alert_arrived))
                .setPositiveButton(R.string.alert_ok, null)
                .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialogMain.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                final Button posButton = dialogMain.getButton(AlertDialog.BUTTON_POSITIVE);

                posButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent billIntent;
                        Intent stopIntent;
                        lyLocationManager locationManager = new lyLocationManager(FriendActivity.this);
                        // Reports completion to the server before the tracking service is sent the
                        // stop action.
                        locationManager.sendLocationToServer("service-completed", "", "");
                        stopIntent = new Intent(FriendActivity.this, TrackerService.class);
                        stopIntent.setAction("stop");
                        startService(stopIntent);
                        dialogMain.dismiss();


                        billIntent = new Intent(getApplication(), BillingActivity.class);
                        // Falls back to the current time when no start is stored, giving 0
                        // minutes. Dividing by 60000.0 keeps fractions: 90,000 ms elapsed gives
                        // 1.5 minutes.
                        long start = getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE).getLong(CommonConstants.TRAVEL_TIME, System.currentTimeMillis());
                        billIntent.putExtra("travelTime", (System.currentTimeMillis() - start) / 60000.0);
                        startActivity(billIntent);
                    }
                });
            }


        });

        dialogMain.show();

        //To alter the theme color of the dialog
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // Styled after show(), when the dialog's platform views exist; each lookup may find
        // nothing and is null-checked.
        View titleDivider = dialogMain.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
        }

        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView dialogAlertTitle = (TextView) dialogMain.getWindow().getDecorView().findViewById(alertTitleId);
        if (dialogAlertTitle != null) {
            dialogAlertTitle.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
        }
    }

    private void checkRunRoutine() {
        startRepeatingTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but its reply adds the destination marker only once and starts the
        // ETA loop only when it isn't already running.
        loadDriverDetails();

        checkRunRoutine();
    }

    private void loadDriverDetails() {
        OrderService orderService = new OrderService(this);
        orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
            @Override
            public void onSuccess(String jsonString, Date responseTime) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    TextView fromDetails = (TextView) findViewById(R.id.fromDetails);
                    fromDetails.setText(FriendActivity.this.getResources().getString(R.string.from) + ": " + jsonObject.optString("from_location_address"));

                    TextView toDetails = (TextView) findViewById(R.id.toDetails);
                    toDetails.setText(FriendActivity.this.getResources().getString(R.string.to) + ": " + jsonObject.optString("to_location_address"));

                    // Added only when the map is ready and no destination marker exists; if the
                    // map isn't ready when the reply arrives, the marker waits for a later call.
                    if (destinationMarker == null && mMap != null)
                        destinationMarker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(Double.parseDouble(jsonObject.optString("to_location_lat")),
                                        Double.parseDouble(jsonObject.optString("to_location_lng")))));

                    // The ETA is skipped when blank or the literal text null, and when the minute
                    // loop is already running.
                    if (!isETATimerStarted && !StringHelper.isBlank(jsonObject.optString("eta")) && !"null".equals(jsonObject.optString("eta"))) {
                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                            // Appending the zone makes the z pattern read the server time as UTC.
                            // Example: ETA 10:20:30 and response 10:08:00 differ by 750,000 ms,
                            // which integer division turns into 12 minutes. If parsing fails, the
                            // exception is ignored and dateDiff keeps its earlier value.
                            Date eta = formatter.parse(jsonObject.optString("eta") + " UTC");
                            dateDiff = (eta.getTime() - responseTime.getTime()) / (60 * 1000);
                        } catch (Exception ex) {

                        }

                        View nextBtnSection = findViewById(R.id.nextBtnSection);
                        nextBtnSection.setVisibility(mapIsShown ? View.GONE : View.VISIBLE);

                        // Runs the first ETA tick at once; the runnable then reschedules itself
                        // every minute.
                        mETAChecker.run();
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {

            }
        });

        orderService.getBill(this.getSharedPreferences("user information preference", Context.MODE_PRIVATE).getInt("order id", 0));
    }

    private void updateDriverLocation() {
        // Captured before the request, so previousDate records when the request was sent rather
        // than when the reply arrived.
        final Date requestDate = new Date();
        OrderService orderService = new OrderService(this);
        orderService.setOrderServiceCallBackListener(new OrderService.OrderServiceCallBackListener() {
            @Override
            public void onSuccess(String jsonString, Date responseTime) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String lat = jsonObject.optString("lat");
                    String lng = jsonObject.optString("lng");

                    if (!StringHelper.isBlank(lat) && !StringHelper.isBlank(lng)) {
                        // The timestamp, the time of the request, is set only when coordinates
                        // actually arrive, so a failed or empty reply lets the next tick retry.
                        FriendActivity.this.previousDate = requestDate;

                        // The old vehicle marker is removed before a new one is added, so at most
                        // one vehicle marker stays on the map.
                        if (vehicleMarker != null)
                            vehicleMarker.remove();

                        // A bad number or malformed JSON lands in the empty catch and leaves the
                        // map unchanged.
                        LatLng driverLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(driverLocation));
                        vehicleMarker = mMap.addMarker(new MarkerOptions()
                                .position(driverLocation));
                        //change the marker to bajai
                        vehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bajai_location_marker));
                        vehicleMarker.showInfoWindow();
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {

            }
        });

        orderService.getPartnerLocation(salesOrderId);
    }

    private void checkDriverLocation() {
        isVehicleStarted = true;

        if (previousDate == null) {
            updateDriverLocation();
        } else {
            // Example: a request that returned coordinates at 0 s and a tick at 29.8 s give 29
            // after integer division, so a tick arriving slightly early still sends the request.
            Date currentDate = new Date();
            // 29 rather than 30 leaves a second of slack. previousDate is the time of the tick that
            // requested the last position.
            if (((currentDate.getTime() - previousDate.getTime()) / (1000)) >= 29) {
                updateDriverLocation();
            }
        }
    }

    private void resetRepeatingTask() {
        stopRepeatingTask();
        // Cleared so the restarted loop's first tick requests a position at once.
        previousDate = null;
        mHandler.removeCallbacks(mETAChecker);
        // Cleared so the next order-details reply may start the ETA loop again; resetting does not
        // restart it by itself.
        isETATimerStarted = false;
        startRepeatingTask();
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            checkDriverLocation();
            // Each run schedules the next, so one removeCallbacks in stopRepeatingTask ends the
            // loop.
            mHandler.postDelayed(mStatusChecker, 1000 * 30); //Every 30 seconds check
        }
    };

    void startRepeatingTask() {
        // The first tick runs directly on the caller's thread; later ticks follow every 30 seconds
        // through the Handler.
        if (!isVehicleStarted && salesOrderId > 0)
            mStatusChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
        // Clears the flag so a later startRepeatingTask can begin a new loop.
        isVehicleStarted = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both loops end when the activity stops; onResume restarts location polling directly and
        // the ETA loop through the next order-details reply.
        mHandler.removeCallbacks(mETAChecker);
        isETATimerStarted = false;

        stopRepeatingTask();
    }

    Runnable mETAChecker = new Runnable() {
        @Override
        public void run() {
            updateETA();
            mHandler.postDelayed(mETAChecker, 1000 * 60); //Every 1min check
        }
    };

    private void updateETA() {
        isETATimerStarted = true;

        TextView estTime = (TextView) findViewById(R.id.estTime);
        estTime.setVisibility(View.VISIBLE);

        // Under 5 minutes shows a fixed message. Otherwise the current value is shown and then
        // lowered by one, so 7 shows 7, then 6, then 5 on the next ticks, and the tick after that
        // shows the fixed message.
        if (dateDiff < 5)
            estTime.setText(getResources().getString(R.string.etaWithin5min));
        else
            estTime.setText(String.format(getResources().getString(R.string.eta), dateDiff--));
    }

    /**
     * Bound to a view click; rebuilds the list and shows it in place of the main layout without
     * changing the current order or stopping polling.
     */
    public void showFriendList(View view) {
        loadListView();
    }
}
