/*
 * Runs a PlaceAPI place check in the background and hands the resulting LocationDetailVo, or null,
 * to the listener on the UI thread. Callers pass four strings: a country code first, then three
 * values forwarded unchanged to checkLatLngWithPlaceId.
 */
package me.selnelin.consumer.task;

import android.content.Context;
import android.os.AsyncTask;

import me.selnelin.consumer.PlaceAPI;
import me.selnelin.consumer.vo.LocationDetailVo;

public class GetLocationDetailTask extends AsyncTask<String, Void, LocationDetailVo> {

    private OnTaskCompleted listener;
    private String apiKey;
    private Context context;

    public GetLocationDetailTask( OnTaskCompleted listener, String apiKey, Context context) {
        this.listener = listener;
        this.apiKey = apiKey;
        this.context = context;
    }

    @Override
    protected LocationDetailVo doInBackground(String... params) {
        LocationDetailVo locationDetailVo = null;
        // Any non-empty call must supply at least four strings, because indexes 1 to 3 are read
        // without a length check. Zero strings gives null.
        if (params.length > 0) {
            PlaceAPI mPlaceAPI = new PlaceAPI(apiKey, context);
            mPlaceAPI.setCountryCode(params[0]);
            locationDetailVo = mPlaceAPI.checkLatLngWithPlaceId(params[1], params[2], params[3]);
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
