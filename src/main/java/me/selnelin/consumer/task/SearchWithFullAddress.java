/*
 * Looks up a location from address text through PlaceAPI in the background. It delivers the
 * LocationDetailVo, or null, to the listener on the UI thread.
 */
package me.selnelin.consumer.task;

import android.content.Context;
import android.os.AsyncTask;

import me.selnelin.consumer.PlaceAPI;
import me.selnelin.consumer.vo.LocationDetailVo;

public class SearchWithFullAddress extends AsyncTask<String, Void, LocationDetailVo> {

    private OnTaskCompleted listener;
    private String apiKey;
    private Context context;

    public SearchWithFullAddress( OnTaskCompleted listener, String apiKey, Context context) {
        this.listener = listener;
        this.apiKey = apiKey;
        this.context = context;
    }

    @Override
    protected LocationDetailVo doInBackground(String... params) {
        LocationDetailVo locationDetailVo = null;
        // Any non-empty call needs at least two strings, both forwarded to searchWithFullAddress.
        // Zero strings gives null.
        if (params.length > 0) {
            PlaceAPI mPlaceAPI = new PlaceAPI(apiKey,context);
            locationDetailVo = mPlaceAPI.searchWithFullAddress(params[0], params[1]);
        }
        return locationDetailVo;
    }

    @Override
    protected void onPostExecute(LocationDetailVo locationDetailVo) {
        // Also called with null, so the listener must handle a missing result.
        listener.onTaskCompleted(locationDetailVo);
    }

    public interface OnTaskCompleted {
        public void onTaskCompleted(LocationDetailVo responseDetailVo);
    }


}
