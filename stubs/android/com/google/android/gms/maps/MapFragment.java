// Stand-in for Google Play services' MapFragment: shows an empty view and hands its GoogleMap to
// getMapAsync's callbacks once it has been attached and its activity created.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private GoogleMap map = new GoogleMap();
    private List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private boolean ready;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Call on the main thread. The callback runs at once when the fragment is ready, otherwise
     * from onActivityCreated.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(map);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * The map this fragment hands out, for a run to inspect.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ready = true;
        List<OnMapReadyCallback> callbacks = pendingCallbacks;
        pendingCallbacks = new ArrayList<OnMapReadyCallback>();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ready = false;
    }
}
