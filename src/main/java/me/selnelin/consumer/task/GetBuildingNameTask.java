/*
 * Reverse-geocodes one LatLng into a readable address off the UI thread while a progress dialog is
 * shown. doInBackground asks the platform Geocoder for one match, retrying when it throws.
 * onPostExecute then closes the dialog and gives the listener either a three-element detail array
 * or a failure call. The task must be started on the UI thread so onPreExecute creates the dialog
 * before onPostExecute closes it.
 */
package me.selnelin.consumer.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import me.selnelin.consumer.R;
import me.selnelin.consumer.component.DelayedProgressDialog;

public class GetBuildingNameTask extends AsyncTask<LatLng, Void, List<Address>> {

    private GetBuildingNameListener listener;
    private ProgressDialog progress;
    private Context context;

    public GetBuildingNameTask(Context context, GetBuildingNameListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Stored in a field so onPostExecute can close it; the 1000L argument is passed to
        // DelayedProgressDialog unchanged.
        progress = DelayedProgressDialog.show(context,
                context.getResources().getString(R.string.loading),
                context.getResources().getString(R.string.wait_while_loading),
                1000L);
    }

    @Override
    protected List<Address> doInBackground(LatLng... params) {
        Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        // Only params[0] is used. With no arguments, addresses stays null and the listener gets
        // onTaskFailed.
        if (params.length > 0) {
            // geocoder lookups fail intermittently, so retry up to three times
            for (int i = 0; i < 3; i++) {
                try {
                    addresses = geoCoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
                    break;
                } catch (Exception ignore) {}
            }
        }
        // Null if all three attempts threw. A successful call can still return an empty list,
        // which onPostExecute also treats as failure.
        return addresses;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        // Cancels first, then dismisses only if the dialog still reports itself as showing.
        progress.cancel();
        if (progress.isShowing()) {
            progress.dismiss();
        }
        if (addresses != null && addresses.size() > 0) {
            StringBuilder buildingName = new StringBuilder();
            // Joins every address line of the first match with ", ", so lines "12 Main St" and
            // "Springfield" give "12 Main St, Springfield". When getMaxAddressLineIndex returns
            // -1, the loop is skipped and the name is empty.
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    buildingName.append(", ");
                }
                buildingName.append(addresses.get(0).getAddressLine(i));
            }
            String countryCode = addresses.get(0).getCountryCode();
            String countryName = addresses.get(0).getCountryName();
            // The index order is the contract with onTaskSuccess: 0 is the country code, 1 the
            // joined address, 2 the country name. Code and name may be null if the Geocoder has
            // none.
            String[] details = {countryCode, buildingName.toString() , countryName};
            listener.onTaskSuccess(details);
        } else {
            listener.onTaskFailed();
        }
    }

    public interface GetBuildingNameListener {
        public void onTaskSuccess(String[] details);
        public void onTaskFailed();
    }

}
