// Stand-in for Google Play services' MapFragment: shows an empty view and hands its GoogleMap to
// getMapAsync's callbacks, posted to the main thread, once it has been attached and its activity
// created.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
     * Call on the main thread. The callback is posted when the fragment is ready, otherwise from
     * onActivityCreated.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            post(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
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
            post(callback);
        }
    }
}
