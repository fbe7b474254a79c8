/*
 * Base class for the app's HTTP services. The constructor loads serverconfig.properties from the
 * app assets into urlProperties, and the endpoint helpers build full URLs from the urlScheme
 * property, a host property and an endpoint path. The get, post, put and delete methods here only
 * open a loading dialog when asked; subclasses override them to start the real request task. When
 * a task reports back through onTaskCompleted, the dialog opened for it is closed, so the dialog
 * has to be shown before the task starts.
 */
package me.selnelin.consumer.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import me.selnelin.consumer.R;
import me.selnelin.consumer.task.ServiceTask;

import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the task callback, so each completed request passes through onTaskCompleted here.
 */
public abstract class BaseService implements ServiceTask.TaskCallbackListener
{
    protected Context   context;
    protected Properties  urlProperties;
    /**
     * Holds the most recently shown loading dialog; each showProgressDialog call replaces it, and
     * onTaskCompleted can close only this one.
     */
    protected ProgressDialog progress;

    public BaseService(Context context)
    {
        super();

        this.context    = context;
        Resources rsc   = context.getResources();
        AssetManager am = rsc.getAssets();
        try
        {
            // The properties are read once per service instance, and every endpoint URL helper
            // depends on this load.
            InputStream is  = am.open("serverconfig.properties");
            urlProperties   = new Properties();
            urlProperties.load(is);
            is.close();
        }
        catch (IOException e)
        {
        }
    }
//--------------------------------------Call Back (Task)----------------------------------

    @Override
    public void onTaskCompleted(int statusCode, String responseEntity,String actionTag, Date responseDateTime)
    {
        // The null check covers a request made with showLoadingDialog false, where no dialog was
        // created.
        if(progress!=null && progress.isShowing())
        {
            progress.dismiss();
        }
    }

//--------------------------------------Http Request ----------------------------------

    protected void get(String url, String actionTag, boolean showLoadingDialog)
    {
        // Only the dialog step lives here; an overriding subclass calls this first and then starts
        // its own request.
        if(showLoadingDialog)
        {
            showProgressDialog();
        }
    }

    protected void post(String url, String actionTag, List<BasicNameValuePair> param, boolean showLoadingDialog)
    {
        if(showLoadingDialog)
        {
            showProgressDialog();
        }
    }

    protected void put(String url, String actionTag, List<BasicNameValuePair> param, boolean showLoadingDialog)
    {
        if(showLoadingDialog)
        {
            showProgressDialog();
        }
    }

    protected void delete(String url, String actionTag, boolean showLoadingDialog)
    {
        if(showLoadingDialog)
        {
            showProgressDialog();
        }
    }

    private void showProgressDialog()
    {
        // The dialog is built from the stored context, so that context must be able to host a
        // dialog.
        progress = new ProgressDialog(context);
        progress.setTitle(context.getResources().getString(R.string.loading));
        progress.setMessage(context.getResources().getString(R.string.wait_while_loading));
        progress.show();
    }

//---------------------------------Get URL End EndPoint-----------------------------

    public String getGeneralEndpointUrl(String EP)
    {
        // The host comes from the urlHostGeneral key, and EP is appended unchanged.
        return getEndPointUrl(urlProperties.get("urlHostGeneral").toString(),EP);
    }

    public String getAccountsEndpointUrl(String EP)
    {
        return getEndPointUrl(urlProperties.get("urlHostAccounts").toString(),EP);
    }

    public String getApiEndPointUrl(String EP)
    {
        return getEndPointUrl(urlProperties.get("urlHostApi").toString(),EP);
    }

    /**
     * Plain concatenation with no separators added: a scheme ending in "://", a host and a path
     * starting with "/" join into one URL, so the property values must carry their own "://" and
     * slashes.
     */
    private String getEndPointUrl(String host,String EP)
    {
        String scheme = urlProperties.get("urlScheme").toString();
        String endPointUrl = scheme + host + EP;
        return endPointUrl;
    }
}
