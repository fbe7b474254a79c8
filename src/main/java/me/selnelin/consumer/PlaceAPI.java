/*
 * Sends search requests to a place web service and turns its JSON replies into LocationDetailVo
 * objects. The constructor reads the base URL once, and setCountryCode and setCurrentLocation
 * store filters that only autocomplete adds to its query. autocomplete turns typed text into
 * suggestions carrying a place id and reference. checkLatLngWithPlaceId turns such a suggestion
 * into a named position, and searchWithFullAddress does the same for free text. Each of these
 * builds a URL and fetches it through get; the two that yield positions share
 * resultToLocationDetailVo, and all of them log failures and return an empty list or null instead
 * of throwing.
 */
package me.selnelin.consumer;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import me.selnelin.consumer.adapter.PlacesAutoCompleteAdapter;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.vo.LocationDetailVo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place search over a Places-style web API whose base URL is "urlPlaceApi" in
 * serverconfig.properties. Every call is synchronous, so callers run it off the main thread.
 */
public class PlaceAPI {
    private static final String TAG = "PlaceAPI";
    /**
     * Sent as the radius parameter, and only when currentLocation is set.
     */
    private static final int AUTOCOMPLETE_RADIUS = 50000;

    private String apiKey;
    private String baseUrl;
    /**
     * Filter state kept across calls until changed. Only autocomplete reads these two fields; the
     * details and text search requests ignore them.
     */
    private String countryCode;
    private Location currentLocation;

    public PlaceAPI(String apiKey, Context context) {
        this.apiKey = apiKey;
        try {
            // Read once here. Every later request appends a path to baseUrl, e.g. baseUrl +
            // "/details/json".
            InputStream is = context.getResources().getAssets().open("serverconfig.properties");
            Properties properties = new Properties();
            properties.load(is);
            is.close();
            baseUrl = properties.getProperty("urlPlaceApi");
        } catch (IOException e) {
            Log.e(TAG, "serverconfig.properties", e);
        }
    }

    /**
     * Restricts autocomplete to one country, e.g. "ID". Null lifts the restriction.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Biases autocomplete towards this position.
     */
    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    /**
     * Never returns null. On a network failure the listener is told on the main thread.
     */
    public ArrayList<LocationDetailVo> autocomplete(String input, final PlacesAutoCompleteAdapter.NetworkStatusListener l) {
        ArrayList<LocationDetailVo> resultList = new ArrayList<LocationDetailVo>();
        String jsonString;

        try {
            // Trace: input "main st", countryCode "ID" and a known location give
            // ?input=main+st&key=...&components=country:id&location=lat,lng&radius=50000.
            // URLEncoder turns the space into '+'.
            StringBuilder url = new StringBuilder(baseUrl + "/autocomplete/json");
            url.append("?input=").append(URLEncoder.encode(input, "UTF-8"));
            url.append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
            // A blank country code leaves components out, so suggestions are not limited to one
            // country.
            if (!StringHelper.isBlank(countryCode))
                url.append("&components=country:").append(URLEncoder.encode(countryCode.toLowerCase(), "UTF-8"));
            if (currentLocation != null)
                url.append("&location=").append(currentLocation.getLatitude()).append(",").append(currentLocation.getLongitude())
                        .append("&radius=").append(AUTOCOMPLETE_RADIUS);
            jsonString = get(url.toString());
        } catch (IOException e) {
            Log.e(TAG, "autocomplete", e);
            if (l != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        l.onConnectedFailure();
                    }
                });
            }
            return resultList;
        }

        // A reply without a predictions array gives an empty list. A malformed prediction ends the
        // loop but keeps the entries already added.
        try {
            JSONArray predictions = new JSONObject(jsonString).optJSONArray("predictions");
            for (int i = 0; predictions != null && i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                LocationDetailVo locationDetailVo = new LocationDetailVo();
                // optString gives "" for a missing key, so each suggestion holds non-null strings.
                locationDetailVo.setDetail(prediction.optString("description"));
                locationDetailVo.setPlaceId(prediction.optString("place_id"));
                locationDetailVo.setReference(prediction.optString("reference"));
                resultList.add(locationDetailVo);
            }
        } catch (JSONException e) {
            Log.e(TAG, "autocomplete", e);
        }
        return resultList;
    }

    /**
     * Looks up the position of a chosen suggestion. The name is the suggestion's text (detail), or
     * the place's own name without it. Returns null on failure.
     */
    public LocationDetailVo checkLatLngWithPlaceId(String placeId, String reference, String detail) {
        try {
            // A null placeId or reference is sent as an empty value rather than the text "null".
            String url = baseUrl + "/details/json"
                    + "?placeid=" + URLEncoder.encode(placeId == null ? "" : placeId, "UTF-8")
                    + "&reference=" + URLEncoder.encode(reference == null ? "" : reference, "UTF-8")
                    + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
            JSONObject result = new JSONObject(get(url)).optJSONObject("result");
            if (result == null)
                return null;

            // A result lacking coordinates or any name yields null. Otherwise a non-blank detail
            // replaces the place's own name, so the suggestion text the user picked is the one
            // kept.
            LocationDetailVo locationDetailVo = resultToLocationDetailVo(result);
            if (locationDetailVo != null && !StringHelper.isBlank(detail))
                locationDetailVo.setName(detail);
            return locationDetailVo;
        } catch (IOException e) {
            Log.e(TAG, "details", e);
        } catch (JSONException e) {
            Log.e(TAG, "details", e);
        }
        return null;
    }

    /**
     * Searches a typed address. Of the results, the first in the given country is taken, else the
     * first. Returns null when nothing is found.
     */
    public LocationDetailVo searchWithFullAddress(String address, String countryName) {
        try {
            String url = baseUrl + "/textsearch/json"
                    + "?query=" + URLEncoder.encode(address, "UTF-8")
                    + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
            JSONArray results = new JSONObject(get(url)).optJSONArray("results");
            if (results == null || results.length() == 0)
                return null;

            // The match is a case-insensitive substring test on formatted_address. With
            // countryName "Indonesia" and addresses "X, Malaysia" then "Y, Indonesia", the second
            // is chosen. With a blank countryName the loop never runs and the first stays.
            JSONObject chosen = results.getJSONObject(0);
            for (int i = 0; !StringHelper.isBlank(countryName) && i < results.length(); i++) {
                if (results.getJSONObject(i).optString("formatted_address").toLowerCase().contains(countryName.toLowerCase())) {
                    chosen = results.getJSONObject(i);
                    break;
                }
            }
            // The chosen result can still give null if it has no coordinates or name.
            return resultToLocationDetailVo(chosen);
        } catch (IOException e) {
            Log.e(TAG, "textsearch", e);
        } catch (JSONException e) {
            Log.e(TAG, "textsearch", e);
        }
        return null;
    }

    /**
     * Name from "name", else "formatted_address"; position from geometry.location. Null without a
     * position or a name.
     */
    private LocationDetailVo resultToLocationDetailVo(JSONObject result) {
        // Each step of geometry.location may be absent. Checking has("lat") and has("lng") first
        // keeps optDouble below from returning NaN.
        JSONObject geometry = result.optJSONObject("geometry");
        JSONObject location = geometry == null ? null : geometry.optJSONObject("location");
        if (location == null || !location.has("lat") || !location.has("lng"))
            return null;

        String name = result.optString("name");
        if (StringHelper.isBlank(name))
            name = result.optString("formatted_address");
        if (StringHelper.isBlank(name))
            return null;

        LocationDetailVo locationDetailVo = new LocationDetailVo();
        locationDetailVo.setName(name);
        locationDetailVo.setLatLng(new LatLng(location.optDouble("lat"), location.optDouble("lng")));
        return locationDetailVo;
    }

    /**
     * Reads the whole body as UTF-8 text in 1024-char chunks. A timeout, or an HTTP error status
     * that makes getInputStream throw, reaches the caller as an IOException. The finally block
     * releases the connection whether or not reading succeeds.
     */
    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder jsonResults = new StringBuilder();
            char[] buff = new char[1024];
            int read;
            while ((read = reader.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            reader.close();
            return jsonResults.toString();
        } finally {
            connection.disconnect();
        }
    }
}
