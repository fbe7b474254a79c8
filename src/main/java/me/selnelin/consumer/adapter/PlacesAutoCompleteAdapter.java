/*
 * Feeds an auto-complete text view with place suggestions from PlaceAPI, created with the
 * google_place_key string resource. The filter queries PlaceAPI on its worker thread, and
 * publishResults copies a non-empty answer into resultList, so the shown suggestions change only
 * when a query returns something. The NetworkStatusListener set here is handed to each
 * autocomplete call.
 */
package me.selnelin.consumer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import me.selnelin.consumer.PlaceAPI;
import me.selnelin.consumer.R;
import me.selnelin.consumer.vo.LocationDetailVo;

/**
 * Place suggestions backed by PlaceAPI. resultList is the caller's list and is changed in place, on
 * the main thread that reads it.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Null until setNetworkStatusListener is called, and passed to PlaceAPI as it is.
     */
    NetworkStatusListener networkStatusListener;

    public PlaceAPI getmPlaceAPI() {
        return mPlaceAPI;
    }

    public void setNetworkStatusListener(NetworkStatusListener networkStatusListener) {
        this.networkStatusListener = networkStatusListener;
    }

    public interface NetworkStatusListener {
        void onConnectedFailure();
    }

    ArrayList<LocationDetailVo> resultList;


    Context mContext;
    int mResource;

    PlaceAPI mPlaceAPI;



    /**
     * The list is not given to the ArrayAdapter superclass, so its own storage stays empty;
     * getCount and getItem are overridden to read resultList instead.
     */
    public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId, ArrayList<LocationDetailVo> filteredArrayList) {
        super(context, resource, textViewResourceId);
        mContext = context;
        mResource = resource;
        resultList = filteredArrayList;
        mPlaceAPI = new PlaceAPI(context.getResources().getString(R.string.google_place_key), mContext);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        // A position past the end returns an empty string instead of throwing.
        return (resultList == null || resultList.size() <= position ) ? "" : resultList.get(position).getDetail();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Retrieve the autocomplete results.
                if (constraint != null && constraint.length() > 1) {
                    // Only text of two or more characters reaches PlaceAPI; shorter or null input
                    // leaves count 0 and values null, which invalidates the view without clearing
                    // resultList.
                    ArrayList<LocationDetailVo> tempList = mPlaceAPI.autocomplete(constraint.toString(), networkStatusListener);
                    // Assign the data to the FilterResults; an empty answer keeps the previous
                    // suggestions.
                    filterResults.values = tempList;
                    // Example: 0 new results while 5 are shown gives count 5, so publishResults
                    // reports a change and the 5 stay.
                    filterResults.count = tempList.size() > 0 ? tempList.size() : resultList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, where resultList is read and changed.
                ArrayList<LocationDetailVo> tempList = (results == null) ? null : (ArrayList<LocationDetailVo>) results.values;
                if (tempList != null && tempList.size() > 0) {
                    resultList.clear();
                    resultList.addAll(tempList);
                }
                // A positive count refreshes the view; a count of 0 marks the data invalid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }


}
