/*
 * Exercises MapActivity's place search and marker under Robolectric, with the PhoneGeocoder shadow
 * installed for every test in the class. The tests cover autocomplete suggestions and a
 * full-address search typed into the box. They also cover a map reopened with a previous place in
 * its intent, alerts for a disabled location provider and for a point with no address, and a
 * recreated activity that keeps its tapped place. Most checks wait with until(...), since results
 * show only after a lookup completes. Positions are compared through at(...) rather than by raw
 * LatLng equality.
 */
package me.selnelin.consumer;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.selnelin.consumer.vo.LocationDetailVo;

import static me.selnelin.consumer.AppTestSupport.THAMRIN;
import static me.selnelin.consumer.AppTestSupport.at;
import static me.selnelin.consumer.AppTestSupport.context;
import static me.selnelin.consumer.AppTestSupport.mapOf;
import static me.selnelin.consumer.AppTestSupport.openMap;
import static me.selnelin.consumer.AppTestSupport.phone;
import static me.selnelin.consumer.AppTestSupport.searchBox;
import static me.selnelin.consumer.AppTestSupport.tap;
import static me.selnelin.consumer.AppTestSupport.until;
import static me.selnelin.consumer.AppTestSupport.useThisLocation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.PhoneGeocoder.class)
public class MapActivityTest {

    @Test
    public void twoLettersGiveSuggestionsAndPickingOneMovesTheMarkerThere() {
        MapActivity activity = openAtMonas();
        AutoCompleteTextView search = searchBox(activity);

        search.setText("Fa");
        // Two typed letters are enough to fill the adapter. The first suggestion is then chosen by
        // calling the item-click listener directly with position 0 and no views.
        until(() -> search.getAdapter().getCount() > 0);
        String suggestion = "Kota Tua (Taman Fatahillah), Jl. Taman Fatahillah, Pinangsia, Taman Sari, Jakarta Barat, DKI Jakarta, Indonesia";
        assertEquals(suggestion, search.getAdapter().getItem(0));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);

        // Choosing the suggestion writes its full text into the box, and the marker and camera
        // then move to its place.
        until(() -> suggestion.equals(search.getText().toString()));
        assertMarkerAt(new LatLng(-6.1352, 106.8133), activity);
    }

    @Test
    public void fullAddressSearchMovesTheMarkerOrSaysNothingWasFound() {
        MapActivity activity = openAtMonas();
        AutoCompleteTextView search = searchBox(activity);

        search.setText("Stasiun Gambir");
        // IME_ACTION_SEARCH simulates pressing search on the keyboard; the typed text stays in the
        // box after a match.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertMarkerAt(new LatLng(-6.1767, 106.8306), activity);
        assertEquals("Stasiun Gambir", search.getText().toString());

        search.setText("Stasiun Bogor");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An address with no match only shows a toast, and the marker and camera stay at the last
        // place found, Stasiun Gambir.
        until(() -> "No place found.".equals(ShadowToast.getTextOfLatestToast()));
        assertMarkerAt(new LatLng(-6.1767, 106.8306), activity);
    }

    @Test
    public void reopenedMapStartsAtThePreviousPlaceWithItsAddressAndDetail() {
        phone("356938035643811");
        // The three previous* extras seed the map: the address fills the search box, and the
        // address, detail and point come back unchanged through useThisLocation.
        Intent intent = new Intent(context(), MapActivity.class)
                .putExtra("previousLatLng", THAMRIN).putExtra("previousAddress", "Plaza Indonesia").putExtra("previousDetail", "Lobby");
        MapActivity activity = openMap(intent);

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
        // With the network provider turned off on the shadow LocationManager, opening the map
        // shows the enable-location alert.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapActivity activity = openMap(new Intent(context(), MapActivity.class));
        assertEquals(activity.getString(R.string.enalbeLocationService),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The first alert is dismissed so that getLatestAlertDialog next returns the new one. A
        // tap at a point with no address then shows the check-settings alert and leaves the search
        // box empty.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        mapOf(activity).getOnMapClickListener().onMapClick(new LatLng(-6.3, 106.9));
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.alert_check_setting),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", searchBox(activity).getText().toString());
    }

    @Test
    public void aTurnedMapKeepsTheTappedPlaceAndASuggestionThatIsGoneKeepsItToo() {
        phone("356938035643813");
        // The controller is kept so that recreate() can rebuild the activity the way a
        // configuration change does. Each wait for a non-empty box lets the current address load
        // before the test acts.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, new Intent(context(), MapActivity.class)).setup();
        until(() -> searchBox(controller.get()).length() > 0);
        tap(controller.get(), THAMRIN);

        MapActivity turned = controller.recreate().get();
        until(() -> searchBox(turned).length() > 0);
        LocationDetailVo gone = new LocationDetailVo();
        gone.setPlaceId("no-such-place");
        // A suggestion whose place id cannot be resolved gives a toast, and it must not replace
        // the tapped Thamrin place.
        turned.locationSelected(gone);
        until(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        LocationDetailVo chosen = useThisLocation(turned);
        assertEquals("Jl. M.H. Thamrin No.10, Menteng, Jakarta Pusat", chosen.getName());
        assertEquals(at(THAMRIN), at(chosen.getLatLng()));
    }

    /** Opens the map as PickLocationFragment does for a first pick, on a phone at Monas. */
    private static MapActivity openAtMonas() {
        phone("356938035643810");
        return openMap(new Intent(context(), MapActivity.class));
    }

    /**
     * Waits until the first marker reaches the place, then requires exactly one marker and the
     * camera centred on the same point, so a stale second marker or an unmoved camera fails.
     */
    private static void assertMarkerAt(LatLng place, MapActivity activity) {
        until(() -> at(place).equals(at(mapOf(activity).getMarkers().get(0).getPosition())));
        assertEquals(1, mapOf(activity).getMarkers().size());
        assertEquals(at(place), at(mapOf(activity).getCameraPosition().target));
    }
}
