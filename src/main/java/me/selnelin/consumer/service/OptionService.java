/*
 * Loads extra option data for an option id. loadExtraOption formats the id into the
 * urlEPLoadingExtra pattern and issues a GET without a dialog, so the pattern needs a placeholder
 * that takes an int; for example, "%d" with 12 gives "12". The overridden get lets BaseService
 * show a dialog if asked, then starts an authenticated task through authProcess. The completed
 * task returns through OAuthBaseService.onTaskCompleted to taskCompletedAction, which passes the
 * raw body to the listener on 200 and the status plus body otherwise.
 */
package me.selnelin.consumer.service;

import android.content.Context;

import java.util.Date;

import me.selnelin.consumer.task.ServiceTask;

import org.apache.http.HttpStatus;

public class OptionService extends OAuthBaseService implements ServiceTask.TaskCallbackListener
{
    /**
     * Matches completed tasks to loadExtraOption requests.
     */
    private static final String ACTION_LOADING_EXTRA = "loading extra";

    protected OptionServiceCallBackListener optionServiceCallBackListener;

    public OptionService(Context context)
    {
        super(context);
    }

    /**
     * Must be set before a load completes, because results go straight to this listener.
     */
    public void setOptionServiceCallBackListener(OptionServiceCallBackListener optionServiceCallBackListener)
    {
        this.optionServiceCallBackListener  = optionServiceCallBackListener;
    }

    //--------------------------------------Http Request ----------------------------------

    public void get(String url, String actionTag)
    {
        get(url, actionTag, true);
    }

    // method 1 = GET
    @Override
    public void get(String url, String actionTag, boolean showLoadingDialog)
    {
        super.get(url, actionTag, showLoadingDialog);
        // The base call has already shown the dialog if it was requested.
        authProcess(url, actionTag, ServiceTask.METHOD_GET, null);
    }

    //----------------------------------------LoadExtraOption-----------------------------------

    public void loadExtraOption(int optionID)
    {
        get(String.format(getApiEndPointUrl(urlProperties.get("urlEPLoadingExtra").toString()),optionID),
                ACTION_LOADING_EXTRA, false);
    }

//--------------------------------------Task Call Back-----------------------------------

    @Override
    protected void taskCompletedAction(int statusCode, String responseEntity,String actionTag, Date responseDateTime)
    {
        // Results with any other tag are ignored.
        if(ACTION_LOADING_EXTRA.equals(actionTag))
        {
            if (statusCode == HttpStatus.SC_OK)
            {
                // The body is handed over as raw JSON text, and parsing it is left to the
                // listener.
                optionServiceCallBackListener.onSuccess(responseEntity);
            }
            else
            {
                optionServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }
    }

    public interface OptionServiceCallBackListener
    {
        void onSuccess(String jsonString);
        void onFailed(int statusCode,String jsonString);
    }
}
