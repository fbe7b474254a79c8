/*
 * Adds authenticated request dispatch on top of BaseService. authProcess builds an
 * OAuthServiceTask carrying the stored access token and starts it. onTaskCompleted first lets
 * BaseService close the dialog, then hands the result to taskCompletedAction, which subclasses
 * override to route results by action tag.
 */
package me.selnelin.consumer.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.List;

import me.selnelin.consumer.task.OAuthServiceTask;

import org.apache.http.message.BasicNameValuePair;

public class OAuthBaseService extends BaseService
{
    public OAuthBaseService(Context context)
    {
        super(context);
    }

    protected void authProcess(String url, String actionTag,int method, List<BasicNameValuePair> param)
    {
        SharedPreferences sharedPref    = context.getSharedPreferences("user information preference",
                Context.MODE_PRIVATE);
        OAuthServiceTask serviceTask    = new OAuthServiceTask(this, actionTag, method, url, context, param);
        // The token is read when each request is made, so a token saved after the service was
        // created is still used; null is passed when none is stored.
        serviceTask.setAccessToken(sharedPref.getString("access token", null));
        serviceTask.execute();
    }

    @Override
    public void onTaskCompleted(int statusCode, String responseEntity,String actionTag, Date responseDateTime)
    {
        // The dialog is closed before the subclass handler runs, so a new request the handler
        // starts with its own dialog is not closed by this dismissal.
        super.onTaskCompleted(statusCode, responseEntity, actionTag, responseDateTime);
        taskCompletedAction(statusCode, responseEntity, actionTag, responseDateTime);
    }

    protected void taskCompletedAction(int statusCode, String responseEntity,String actionTag, Date responseDateTime)
    {
        //For Inherit Only
    }
}
