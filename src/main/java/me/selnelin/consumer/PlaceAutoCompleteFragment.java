/*
 * Wraps an AutoCompleteTextView whose suggestions come from a PlacesAutoCompleteAdapter built over
 * a list this fragment holds, and reports the user's choices to the host activity. A tapped
 * suggestion is passed on by its position in that list. The search key starts a
 * SearchWithFullAddress task with the typed text and countryName; the task either passes the found
 * place on or shows a toast. The host must implement PlaceAutoCompleteListener, and
 * setNetworkStatusListener must be called before the view is created for the adapter to receive
 * it.
 */
package me.selnelin.consumer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.selnelin.consumer.adapter.PlacesAutoCompleteAdapter;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.task.SearchWithFullAddress;
import me.selnelin.consumer.vo.LocationDetailVo;

/**
 * Place search box. A chosen suggestion goes to the activity's locationSelected, and the search
 * key looks the typed address up and hands the place to locationSearch.
 */
public class PlaceAutoCompleteFragment extends Fragment {
    /**
     * Set in onAttach from the host activity; every result is reported through it.
     */
    private PlaceAutoCompleteListener placeAutoCompleteListener;
    private PlacesAutoCompleteAdapter.NetworkStatusListener networkStatusListener;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    /**
     * Handed to the adapter as its list. The item click reads from this same list by position.
     */
    private ArrayList<LocationDetailVo> resultList = new ArrayList<LocationDetailVo>();
    /**
     * Null until set, and passed as the second argument of each address search task.
     */
    private String countryName;

    public interface PlaceAutoCompleteListener {
        void locationSelected(LocationDetailVo locationDetailVo);

        void locationSearch(LocationDetailVo locationDetailVo);
    }

    public void setNetworkStatusListener(PlacesAutoCompleteAdapter.NetworkStatusListener networkStatusListener) {
        this.networkStatusListener = networkStatusListener;
    }

    /**
     * Null until the view is created.
     */
    public PlacesAutoCompleteAdapter getPlacesAutoCompleteAdapter() {
        return placesAutoCompleteAdapter;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // PlaceAutoCompleteListener.
        placeAutoCompleteListener = (PlaceAutoCompleteListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_place_autocomplete, container, false);
        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.autocomplete);

        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, resultList);
        // The listener is copied into the adapter only here, so a later setNetworkStatusListener
        // call does not reach an adapter that already exists.
        placesAutoCompleteAdapter.setNetworkStatusListener(networkStatusListener);
        autoCompleteTextView.setAdapter(placesAutoCompleteAdapter);

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                placeAutoCompleteListener.locationSelected(resultList.get(position));
            }
        });

        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false so the view handles them as usual. Blank text is
                // dropped in searchWithFullAddress before any task starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchWithFullAddress(autoCompleteTextView.getText().toString());
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    private void searchWithFullAddress(String address) {
        if (StringHelper.isBlank(address))
            return;

        SearchWithFullAddress task = new SearchWithFullAddress(new SearchWithFullAddress.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(LocationDetailVo locationDetailVo) {
                // The result can arrive after the fragment is detached. Without an activity there
                // is neither a host to tell nor a context for a toast, so the result is dropped.
                if (getActivity() == null)
                    return;
                if (locationDetailVo != null)
                    placeAutoCompleteListener.locationSearch(locationDetailVo);
                else
                    Toast.makeText(getActivity(), R.string.place_not_found, Toast.LENGTH_SHORT).show();
            }
        }, getResources().getString(R.string.google_place_key), getActivity());
        task.execute(address, countryName);
    }
}
