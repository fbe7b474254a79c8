/*
 * Sends the device's location to the locations API endpoint. sendLocation turns the type, name,
 * address and coordinates into form parameters and posts them without a dialog. The overridden get
 * and post first let BaseService show a dialog if asked, then start an authenticated task through
 * authProcess. The result comes back through OAuthBaseService.onTaskCompleted to
 * taskCompletedAction, which reports 201 Created as success and any other status as failure to the
 * registered listener.
 */
package me.selnelin.consumer.service;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.task.ServiceTask;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

public class LocationService extends OAuthBaseService implements ServiceTask.TaskCallbackListener
{
    /**
     * Action tag that matches a completed task to the send-location request; taskCompletedAction
     * ignores other tags.
     */
    private static final String ACTION_SEND_LOCATION = "send location";

    protected LocationServiceCallBackListener locationServiceCallBackListener;

    public LocationService(Context context)
    {
        super(context);
    }

    /**
     * Must be called before a send-location request finishes, because the result goes straight to
     * this listener.
     */
    public void setLocationServiceCallBackListener(LocationServiceCallBackListener locationServiceCallBackListener)
    {
        this.locationServiceCallBackListener = locationServiceCallBackListener;
    }

    //--------------------------------------Http Request ----------------------------------

    public void get(String url, String actionTag)
    {
        get(url, actionTag, true);
    }

    // method 1 = GET
    @Override
    public void get(String url, String actionTag,boolean isShowDialog)
    {
        // The base call shows the dialog if asked, then authProcess starts the request.
        super.get(url, actionTag,isShowDialog);
        authProcess(url, actionTag, ServiceTask.METHOD_GET, null);
    }

    /**
     * Convenience overload that always shows the loading dialog.
     */
    public void post(String url, String actionTag, List<BasicNameValuePair> param)
    {
        post(url, actionTag, param, true);
    }

    // method 2 = POST
    @Override
    protected void post(String url, String actionTag, List<BasicNameValuePair> param, boolean showLoadingDialog)
    {
        super.post(url, actionTag, param, showLoadingDialog);
        // The dialog is shown before the task starts so that completion can close it.
        authProcess(url, actionTag, ServiceTask.METHOD_POST, param);
    }

    //----------------------------------------SendLocation-----------------------------------

    public void sendLocation(String type, String name, String address, Location location)
    {
        // Looks up the urlEPLocations path, so the properties file must contain that key.
        post(getApiEndPointUrl(urlProperties.get("urlEPLocations").toString()),
                ACTION_SEND_LOCATION,
                conventLocationToParam(type,name,address,location),false);
    }

    private List<BasicNameValuePair> conventLocationToParam(String type, String name, String address, Location location)
    {
        List<BasicNameValuePair> alist  = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("type", type));
        alist.add(new BasicNameValuePair("name", name));
        alist.add(new BasicNameValuePair("address", address));
        // Coordinates become text by string concatenation, for example latitude 1.5 becomes "1.5".
        // location must not be null, because its getters are called here.
        alist.add(new BasicNameValuePair("lat",  "" + location.getLatitude()));
        alist.add(new BasicNameValuePair("lng",  "" + location.getLongitude()));

        return alist;
    }

//--------------------------------------Task Call Back-----------------------------------

    @Override
    protected void taskCompletedAction(int statusCode, String responseEntity,String actionTag, Date responseDateTime)
    {
        // Only the send-location tag is handled here, and the base dialog dismissal has already
        // run by this point.
        if(ACTION_SEND_LOCATION.equals(actionTag))
        {
            // Success depends only on a 201 status, and the response body is passed on unparsed.
            if (statusCode == HttpStatus.SC_CREATED)
            {
                locationServiceCallBackListener.onSuccess(responseEntity);
            }
            else
            {
                locationServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }
    }

    public interface LocationServiceCallBackListener
    {
        public void onSuccess(String jsonString);
        public void onFailed(int statusCode,String jsonString);
    }
}
