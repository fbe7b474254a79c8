/*
 * Lets the user pick a place on a Google map and returns it as a LocationDetailVo in the activity
 * result. onCreate adds the map and autocomplete fragments and reads any previous address, detail
 * and position from the intent. onMapReady gets the last known device location, and setUpMap
 * places the first marker. Each tapped position goes through setSelectedLocation and
 * getBuildingName, whose lookup fills the autocomplete text and, once, the search country code,
 * while clickable blocks further taps. Autocomplete picks arrive via locationSearch, or via
 * locationSelected and then onTaskCompleted, and replace the selection. locationConfirm finishes
 * with RESULT_OK.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import me.selnelin.consumer.adapter.PlacesAutoCompleteAdapter;
import me.selnelin.consumer.library.lyLocationManager;
import me.selnelin.consumer.task.GetBuildingNameTask;
import me.selnelin.consumer.task.GetLocationDetailTask;
import me.selnelin.consumer.vo.LocationDetailVo;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback,
        PlaceAutoCompleteFragment.PlaceAutoCompleteListener, GetLocationDetailTask.OnTaskCompleted,
        MapButtonFragment.MapButtonClickListener, PlacesAutoCompleteAdapter.NetworkStatusListener {

    /**
     * Key for the selection both in the saved instance state and in the result intent, so the
     * caller reads the extra under this name.
     */
    static final String LOCATION_DETAIL = "locationDetailVo";
    // Google Map
    private GoogleMap mMap;
    /**
     * The current selection. setSelectedLocation creates it on first use and sets the position at
     * once; the name and detail arrive only when the lookup returns. locationSearch and
     * onTaskCompleted replace the whole object.
     */
    private LocationDetailVo locationDetailVo;
    /**
     * The single marker on the map. Every new placement first clears the map, which removes it,
     * and then stores the new marker here.
     */
    private Marker marker;
    /**
     * Device location from lyLocationManager, read once in onMapReady; setUpMap only runs when it
     * is non-null.
     */
    protected Location mCurrentLocation;
    protected LocationRequest mLocationRequest;
    private PlaceAutoCompleteFragment placeAutoCompleteFragment;
    private String previousAddress, previousDetail;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Country code taken from details[0] of the first successful building-name lookup. It is
     * passed as the first argument of GetLocationDetailTask and stays null until that lookup
     * succeeds.
     */
    protected String countryCode;
    /**
     * False while a building-name lookup is pending. Map taps and info-window taps are ignored
     * until the lookup succeeds or the OK button of the failure dialog is pressed.
     */
    private boolean clickable = true;
    /**
     * When true, the next lookup result writes a name into the autocomplete field. setUpMap sets
     * it false when a previous position exists, so the first lookup, for the device position,
     * leaves the text alone; every successful lookup sets it back to true.
     */
    protected boolean updateAutoComplete;
    /**
     * Stays true until a lookup has set the country code on the place API, so that code comes from
     * one successful lookup only. onCreate sets it again for each new activity instance.
     */
    protected boolean updateCountryCode;
    /**
     * Position for the first marker, taken from the intent's previousLatLng or from the restored
     * selection. Null means setUpMap falls back to the device location.
     */
    protected Location makerLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Fragments are only added on first creation. On recreation the fragment manager brings
        // them back and the map is asked for again.
        if (savedInstanceState == null) {
            // set map fragment
            setUpMapIfNeeded();

            // set place autocomplete fragment
            placeAutoCompleteFragment = new PlaceAutoCompleteFragment();
            // Set in both branches so that the autocomplete fragment reports network failures to
            // this activity instance through onConnectedFailure.
            placeAutoCompleteFragment.setNetworkStatusListener(MapActivity.this);
            FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction();
            // Both fragments go into the same container; the tag is how the else branch finds this
            // fragment again after recreation.
            fragmentTransaction.add(R.id.id_content, placeAutoCompleteFragment,
                    "lyPlaceAutoComplete");
            fragmentTransaction.commit();
        } else {
            ((MapFragment) getFragmentManager().findFragmentByTag("lyMap")).getMapAsync(this);
            placeAutoCompleteFragment = (PlaceAutoCompleteFragment) getFragmentManager()
                    .findFragmentByTag("lyPlaceAutoComplete");
            placeAutoCompleteFragment.setNetworkStatusListener(MapActivity.this);
        }

        // set previous detail
        Intent intent = getIntent();

        // Each extra may be absent and then reads as null. The first lookup that updates the text
        // field shows previousAddress and previousDetail instead of the looked-up name, then
        // clears them.
        previousAddress = intent.getStringExtra("previousAddress");
        previousDetail = intent.getStringExtra("previousDetail");
        LatLng previousLatLng = intent.getParcelableExtra("previousLatLng");

        if (previousLatLng != null) {
            // start the marker at the previously selected position
            makerLocation = new Location("");
            makerLocation.setLatitude(previousLatLng.latitude);
            makerLocation.setLongitude(previousLatLng.longitude);
        }
        updateCountryCode = true;
    }

    /**
     * this is called when activity is initialized
     */
    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Create the map fragment and load the map asynchronously.
            MapFragment mapFragment = MapFragment.newInstance();
            mapFragment.getMapAsync(this);
            FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction();
            // onCreate looks up the tag "lyMap" to request the map again after recreation.
            fragmentTransaction.add(R.id.id_content, mapFragment,
                    "lyMap");
            fragmentTransaction.commit();
        }
    }

    /**
     * display the initial map
     */
    private void setUpMap() {
        // assign the marker location, falling back to the current location
        updateAutoComplete = (makerLocation == null) ? true : false;
        // Example: with no previous position makerLocation is null, so updateAutoComplete becomes
        // true and the marker goes at the device location. With a previous position makerLocation
        // is kept and updateAutoComplete becomes false.
        if (updateAutoComplete)
            makerLocation = mCurrentLocation;
        // The marker == null check keeps the first marker from being placed twice. If either
        // location is missing, no marker is added, but the listeners below are still set.
        if (mCurrentLocation != null && makerLocation != null && marker == null) {
            LatLng latLng = new LatLng(makerLocation.getLatitude(),
                    makerLocation.getLongitude());
            // Move the camera instantly to current location with a zoom (level
            // of between
            // 2.0 and 21.0) of 16
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            marker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title(getResources().getString(R.string.msgUseThisLocation)));
            marker.showInfoWindow();
            // With a previous position, the device position is looked up as well. AsyncTask runs
            // the lookups one at a time, so their results are applied in the order they start.
            if (!updateAutoComplete) {
                LatLng currentLatLng = new LatLng(
                        mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude());
                setSelectedLocation(currentLatLng);
            }
            setSelectedLocation(latLng);

            // set current location to auto search
            if (placeAutoCompleteFragment != null
                    && placeAutoCompleteFragment.getPlacesAutoCompleteAdapter() != null
                    && placeAutoCompleteFragment.getPlacesAutoCompleteAdapter()
                    .getmPlaceAPI() != null) {
                placeAutoCompleteFragment
                        .getPlacesAutoCompleteAdapter().getmPlaceAPI()
                        .setCurrentLocation(mCurrentLocation);
            }
        }

        // set the action when tap on screen
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // Taps made while a lookup is pending do not move the marker, but the existing
                // info window is still shown again below.
                if (clickable) {
                    // Create a marker for the selected position
                    // First we need to check if there are already
                    // marker on our mMap
                    mMap.clear();
                    if (marker != null)
                        marker.remove();

                    marker = mMap.addMarker(new MarkerOptions().position(latLng)
                            .title(getResources().getString(
                                    R.string.msgUseThisLocation)));
                    setSelectedLocation(latLng);
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
                if (marker != null) {
                    marker.showInfoWindow();
                }
            }
        });

        // confirm the location when the info window is tapped
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Confirming waits for a pending lookup to finish, so the selection is not
                // returned while its name is still being fetched.
                if (clickable) {
                    locationConfirm();
                }
            }
        });

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * initial the selected location detail
     *
     * @param latLng : position object
     */
    private void setSelectedLocation(LatLng latLng) {
        if (locationDetailVo == null)
            locationDetailVo = new LocationDetailVo();
        locationDetailVo.setLatLng(latLng);
        this.getBuildingName(latLng);
    }

    /**
     * get the info when tap on the screen
     */
    public void getBuildingName(LatLng latLng) {
        // Blocks map and info-window taps until this lookup's success or failure is handled.
        clickable = false;
        GetBuildingNameTask taskRunner = new GetBuildingNameTask(this,
                new GetBuildingNameTask.GetBuildingNameListener() {

                    @Override
                    public void onTaskSuccess(String[] details) {
                        // details is read as [0] country code, [1] place name, [2] country name.
                        // Any other length leaves the name and detail unchanged but still resets
                        // both flags below.
                        if (details.length == 3) {
                            if (updateAutoComplete) {
                                // A previous address is used once and then cleared, so later taps
                                // show the looked-up name. Example: reopening with previousAddress
                                // set shows that text for the first marker only.
                                if (previousAddress != null
                                        && !"".equals(previousAddress)) {
                                    // set result
                                    locationDetailVo.setName(previousAddress);
                                    locationDetailVo.setDetail(previousDetail);
                                    previousAddress = null;
                                    previousDetail = null;
                                } else {
                                    // set result
                                    locationDetailVo.setName(details[1]);
                                    // A freshly looked-up place has no detail, so any detail from
                                    // an earlier selection is dropped.
                                    locationDetailVo.setDetail(null);
                                }
                                // set text into edittext
                                AutoCompleteTextView autoCompleteTextView = ((AutoCompleteTextView) findViewById(R.id.autocomplete));
                                autoCompleteTextView
                                        .setText(locationDetailVo.getName());
                                // Puts the cursor at the end of the name, for example at position
                                // 10 for a ten-character name.
                                autoCompleteTextView
                                        .setSelection(locationDetailVo.getName()
                                                .length());
                                autoCompleteTextView.dismissDropDown();
                            }
                            // set the country code and country name for the place search
                            if (updateCountryCode
                                    && placeAutoCompleteFragment != null
                                    && placeAutoCompleteFragment
                                    .getPlacesAutoCompleteAdapter() != null
                                    && placeAutoCompleteFragment
                                    .getPlacesAutoCompleteAdapter()
                                    .getmPlaceAPI() != null) {
                                placeAutoCompleteFragment
                                        .getPlacesAutoCompleteAdapter()
                                        .getmPlaceAPI()
                                        .setCountryCode(details[0]);
                                countryCode = details[0];
                                placeAutoCompleteFragment.setCountryName(details[2]);
                                updateCountryCode = false;
                            }
                        }
                        // Re-enabled after every success, including a result of the wrong length,
                        // so the next tap updates the text field.
                        updateAutoComplete = true;
                        clickable = true;
                    }

                    @Override
                    public void onTaskFailed() {
                        // task failed
                        // set text into edittext
                        locationDetailVo.setName("");
                        locationDetailVo.setDetail("");
                        AutoCompleteTextView autoCompleteTextView = ((AutoCompleteTextView) findViewById(R.id.autocomplete));
                        autoCompleteTextView.setText(locationDetailVo.getName());
                        autoCompleteTextView.dismissDropDown();

                        // create a alert dialog
                        AlertDialog dialogMain = new AlertDialog.Builder(MapActivity.this)
                                .setTitle(
                                        getResources().getString(R.string.app_name))
                                .setMessage(
                                        getResources().getString(
                                                R.string.alert_check_setting))
                                .setPositiveButton(R.string.alert_ok,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                // Because the dialog cannot be cancelled, this
                                                // button is the only way back to accepting taps
                                                // after a failed lookup.
                                                clickable = true;
                                                dialog.dismiss();
                                            }

                                        }).setCancelable(false).create();
                        dialogMain.show();
                        // The title divider and title view are platform ids looked up by name.
                        // Either view may be absent, so each is tinted only when it is found.
                        int dividerId = getResources().getIdentifier(
                                "titleDivider", "id", "android");
                        View divider = dialogMain.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(
                                    R.color.taksiapptheme_color));
                        }
                        int alertTitleId = getResources().getIdentifier(
                                "alertTitle", "id", "android");
                        TextView alertTitleView = (TextView) (dialogMain
                                .getWindow().getDecorView()
                                .findViewById(alertTitleId));
                        if (alertTitleView != null) {
                            alertTitleView.setTextColor(getResources().getColor(
                                    R.color.taksiapptheme_color));
                        }
                    }
                });

        taskRunner.execute(latLng);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first map delivered is used; a later callback on the same instance is ignored.
        if (mMap == null) {
            mMap = googleMap;
            // camera movement currently triggers no action
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }
            });
            // If no last known location is available, setUpMap is not called. Then no marker is
            // placed and no tap or info-window listener is set, so the map ignores taps.
            mCurrentLocation = new lyLocationManager(this).getLastKnownLocation();

            if (mCurrentLocation != null) {

                setUpMap();
            }
        }
    }

    @Override
    public void locationSelected(LocationDetailVo locationDetailVoTmp) {
        // get place details using place id,
        // include selected place name/address, detail address(if have) to
        // locationDetailVo
        GetLocationDetailTask getLocationDetailTask = new GetLocationDetailTask(this,
                getResources().getString(R.string.google_place_key), this);
        // Arguments go in the order countryCode, place id, reference, detail, and countryCode is
        // still null if no lookup has succeeded. The result comes back to onTaskCompleted because
        // this activity is passed as the task's listener.
        getLocationDetailTask.execute(countryCode, locationDetailVoTmp.getPlaceId(),
                locationDetailVoTmp.getReference(), locationDetailVoTmp.getDetail());
    }

    @Override
    public void locationSearch(LocationDetailVo locationDetailVoTmp) {
        // Takes the picked place as it is, with no lookup; it needs a non-null name and position
        // and a ready map.
        locationDetailVo = locationDetailVoTmp;
        // set text into edittext
        AutoCompleteTextView autoCompleteTextView = ((AutoCompleteTextView) findViewById(R.id.autocomplete));
        autoCompleteTextView
                .setText(locationDetailVo.getName());
        autoCompleteTextView
                .setSelection(locationDetailVo.getName()
                        .length());
        autoCompleteTextView.dismissDropDown();
        mMap.clear();
        marker = mMap.addMarker(new MarkerOptions().position(locationDetailVo.getLatLng())
                .title(getResources().getString(R.string.msgUseThisLocation)));
        marker.showInfoWindow();
        mMap.animateCamera(CameraUpdateFactory.newLatLng(locationDetailVo.getLatLng()));
    }

    /**
     * The result replaces the whole selection. A null result or a null name or position is caught
     * before it does, and a toast is shown.
     */
    @Override
    public void onTaskCompleted(LocationDetailVo locationDetailVoTmp) {
        // set textview
        try {
            if (locationDetailVoTmp.getName() == null || locationDetailVoTmp.getLatLng() == null)
                throw new IllegalArgumentException("incomplete place");
            // Assigned only after the check, so an incomplete result leaves the previous selection
            // in place.
            locationDetailVo = locationDetailVoTmp;
            // set text into edittext
            AutoCompleteTextView autoCompleteTextView = ((AutoCompleteTextView) findViewById(R.id.autocomplete));
            autoCompleteTextView
                    .setText(locationDetailVo.getName());
            autoCompleteTextView
                    .setSelection(locationDetailVo.getName()
                            .length());
            autoCompleteTextView.dismissDropDown();
            mMap.clear();
            marker = mMap.addMarker(new MarkerOptions().position(locationDetailVo.getLatLng())
                    .title(getResources().getString(R.string.msgUseThisLocation)));
            marker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(locationDetailVo.getLatLng()));
        } catch (Exception e) {
            // Any failure ends here, including a null result. A failure after the assignment above
            // still leaves the new selection stored.
            Log.d("Map", e.toString());
            Toast toast = Toast.makeText(this, "Please try again",
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * save the changes for the device rotation
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the selection detail
        savedInstanceState.putParcelable(LOCATION_DETAIL, locationDetailVo);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * click the MapButtonFragment button it will call
     */
    @Override
    public void locationConfirm() {
        Intent callBackIntent = new Intent();
        // The caller reads the selection under LOCATION_DETAIL; the extra is null if nothing has
        // been selected yet.
        callBackIntent.putExtra(LOCATION_DETAIL, locationDetailVo);
        setResult(RESULT_OK, callBackIntent);

        // close Activity
        finish();
    }

    /**
     * restore the changes for the device rotation
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs only when the activity is recreated with saved state, before the map arrives. The
        // saved selection becomes the previous place that setUpMap starts the marker at.
        locationDetailVo = savedInstanceState.getParcelable(LOCATION_DETAIL);
        // This runs after onCreate, so the restored name and detail replace those read from the
        // intent. The first lookup then shows the saved name instead of a freshly looked-up one.
        if (locationDetailVo != null && locationDetailVo.getLatLng() != null) {
            makerLocation = new Location("");
            makerLocation.setLatitude(locationDetailVo.getLatLng().latitude);
            makerLocation.setLongitude(locationDetailVo.getLatLng().longitude);
            previousAddress = locationDetailVo.getName();
            previousDetail = locationDetailVo.getDetail();
        }
    }

    /**
     * call when resume, check the location setting is enabled or not
     */
    @Override
    public void onResume() {
        super.onResume();

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers must be on. With either one off, the dialog appears on every resume,
        // including the return from the settings screen if that provider is still off.
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // create a alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.enalbeLocationService))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // OK opens the system location settings; the dialog has no
                                    // other button and cannot be cancelled.
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            int dividerId = getResources().getIdentifier("titleDivider", "id",
                    "android");
            View divider = alert.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(
                        R.color.taksiapptheme_color));
            }
            int alertTitleId = getResources().getIdentifier("alertTitle", "id",
                    "android");
            TextView alertTitleView = (TextView) (alert.getWindow()
                    .getDecorView().findViewById(alertTitleId));
            if (alertTitleView != null) {
                alertTitleView.setTextColor(getResources().getColor(
                        R.color.taksiapptheme_color));
            }

        }
    }

    /**
     * call this function to show an alert leading to the location settings
     * when there is no network connection
     */
    @Override
    public void onConnectedFailure() {

        // create a alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        // NetworkStatusListener callback. The message is fixed text, and OK opens the location
        // settings screen, as the provider dialog does.
        builder.setMessage("no network connection").setCancelable(false)
                .setPositiveButton(getText(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        int dividerId = getResources().getIdentifier("titleDivider", "id",
                "android");
        View divider = alert.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(
                    R.color.taksiapptheme_color));
        }
        int alertTitleId = getResources().getIdentifier("alertTitle", "id",
                "android");
        TextView alertTitleView = (TextView) (alert.getWindow().getDecorView()
                .findViewById(alertTitleId));
        if (alertTitleView != null) {
            alertTitleView.setTextColor(getResources().getColor(
                    R.color.taksiapptheme_color));
        }

    }

}
