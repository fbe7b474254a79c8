package me.selnelin.consumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.selnelin.consumer.vo.LocationDetailVo;

import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.PhoneGeocoder.class)
public class MapActivityTest {
    static final LatLng THAMRIN = new LatLng(-6.1935, 106.8230);
    static final LatLng SENAYAN = new LatLng(-6.2250, 106.7990);

    @Test
    public void twoLettersGiveSuggestionsAndPickingOneMovesTheMarkerThere() {
        MapActivity activity = openMap();
        AutoCompleteTextView search = searchBox(activity);

        search.setText("Fa");
        until(() -> search.getAdapter().getCount() > 0);
        String suggestion = "Kota Tua (Taman Fatahillah), Jl. Taman Fatahillah, Pinangsia, Taman Sari, Jakarta Barat, DKI Jakarta, Indonesia";
        assertEquals(suggestion, search.getAdapter().getItem(0));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);

        until(() -> suggestion.equals(search.getText().toString()));
        assertMarkerAt(new LatLng(-6.1352, 106.8133), activity);
    }

    @Test
    public void fullAddressSearchMovesTheMarkerOrSaysNothingWasFound() {
        MapActivity activity = openMap();
        AutoCompleteTextView search = searchBox(activity);

        search.setText("Stasiun Gambir");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertMarkerAt(new LatLng(-6.1767, 106.8306), activity);
        assertEquals("Stasiun Gambir", search.getText().toString());

        search.setText("Stasiun Bogor");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> "No place found.".equals(ShadowToast.getTextOfLatestToast()));
        assertMarkerAt(new LatLng(-6.1767, 106.8306), activity);
    }

    @Test
    public void reopenedMapStartsAtThePreviousPlaceWithItsAddressAndDetail() {
        phone("356938035643811");
        Intent intent = new Intent(context(), MapActivity.class)
                .putExtra("previousLatLng", THAMRIN).putExtra("previousAddress", "Plaza Indonesia").putExtra("previousDetail", "Lobby");
        MapActivity activity = open(intent);

        assertEquals("Plaza Indonesia", searchBox(activity).getText().toString());
        LocationDetailVo chosen = useThisLocation(activity);
        assertEquals("Plaza Indonesia", chosen.getName());
        assertEquals("Lobby", chosen.getDetail());
        assertEquals(at(THAMRIN), at(chosen.getLatLng()));
    }

    @Test
    public void noLocationServiceOrNoAddressForThePointGivesItsAlert() {
        phone("356938035643812");
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapActivity activity = open(new Intent(context(), MapActivity.class));
        assertEquals(activity.getString(R.string.enalbeLocationService),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        mapOf(activity).getOnMapClickListener().onMapClick(new LatLng(-6.3, 106.9));
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.alert_check_setting),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", searchBox(activity).getText().toString());
    }

    /** Opens the map as PickLocationFragment does for a first pick, on a phone at Monas. */
    static MapActivity openMap() {
        phone("356938035643810");
        return open(new Intent(context(), MapActivity.class));
    }

    /** Opens the map and waits for the address of its first marker. */
    static MapActivity open(Intent intent) {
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

    static GoogleMap mapOf(MapActivity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentByTag("lyMap")).getMap();
    }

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

    private static void assertMarkerAt(LatLng place, MapActivity activity) {
        until(() -> at(place).equals(at(mapOf(activity).getMarkers().get(0).getPosition())));
        assertEquals(1, mapOf(activity).getMarkers().size());
        assertEquals(at(place), at(mapOf(activity).getCameraPosition().target));
    }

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
