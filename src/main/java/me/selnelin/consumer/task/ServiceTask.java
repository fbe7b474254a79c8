/*
 * Performs one HTTP request with the Apache client in the background. It reports status code,
 * body, action tag and the server's Date header to a TaskCallbackListener on the UI thread.
 * doInBackground picks GET, POST, PUT or DELETE from the method constant. requestMethod then
 * form-encodes params for body-carrying methods, sets headers through the overridable setHeader,
 * executes, and records status and response time in fields that onPostExecute reads afterwards.
 * Errors are not thrown; they become the "**Exception**" body.
 */
package me.selnelin.consumer.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.selnelin.consumer.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServiceTask extends AsyncTask<Void,Void,String> {

    /**
     * Callers pass these as requestMethod. Any other value sends nothing and reports an empty body
     * with status 0.
     */
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_PUT = 3;
    public static final int METHOD_DELETE = 4;

    private TaskCallbackListener listener;
    private String actionTag;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs afterwards.
     * They stay 0 and null if the request fails before they are set.
     */
    private int statusCode;
    private String url;
    private int requestMethod;
    private Context context;
    private List<BasicNameValuePair> param;
    private Date responseTime;

    /**
     * This constructor leaves param null, so no form body is sent.
     */
    public ServiceTask(TaskCallbackListener listener, String actionTag, int requestMethod, String url, Context context) {
        this.listener = listener;
        this.actionTag = actionTag;
        this.requestMethod = requestMethod;
        this.url = url;
        this.context = context;
    }

    public ServiceTask(TaskCallbackListener listener, String actionTag, int requestMethod, String url, Context context, List<BasicNameValuePair> param) {
        this(listener, actionTag, requestMethod, url, context);
        this.param = param;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result;
        switch (requestMethod) {
            case METHOD_GET:
                result = getMethod();
                break;
            case METHOD_POST:
                result = postMethod();
                break;
            case METHOD_PUT:
                result = putMethod();
                break;
            case METHOD_DELETE:
                result = deleteMethod();
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    private String getMethod() {
        return requestMethod(new HttpGet(url));
    }

    /**
     * Builds a User-Agent of the form app name, "/", versionName, " Android/", OS release. If the
     * package lookup fails, the header is omitted and the request still proceeds.
     */
    protected void setHeader(HttpRequestBase httpRequestBase) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder versionDetail = new StringBuilder(context.getResources().getString(R.string.app_name))
                    .append("/").append(versionName)
                    .append(" Android/").append(Build.VERSION.RELEASE);
            httpRequestBase.setHeader("User-Agent", versionDetail.toString());
        } catch (PackageManager.NameNotFoundException nameEx) {
            Log.d("Name not found", nameEx.toString());
        }
    }

    private String postMethod() {
        return requestMethod(new HttpPost(url));
    }

    private String putMethod() {
        return requestMethod(new HttpPut(url));
    }

    private String deleteMethod() {
        return requestMethod(new HttpDelete(url));
    }

    private String requestMethod(HttpRequestBase method) {
        String jsonResult = "";
        HttpClient httpclient = new DefaultHttpClient();
        try {
            // Only POST and PUT carry an entity. Params given with GET or DELETE are ignored, and
            // the rest are sent as a UTF-8 form body.
            if ((param != null) && (method instanceof HttpEntityEnclosingRequestBase)) {
                ((HttpEntityEnclosingRequestBase) method).setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
            }
            setHeader(method);
            HttpResponse response = httpclient.execute(method);
            HttpEntity entity = response.getEntity();
            statusCode = response.getStatusLine().getStatusCode();
            // Uses the HTTP Date header pattern with the English locale, so day and month names
            // parse whatever the device language.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            // If the response has no Date header, indexing the empty array throws. The catch then
            // replaces the body with the marker, while statusCode keeps the value already read.
            responseTime = formatter.parse(response.getHeaders("Date")[0].getValue());
            // A response without an entity leaves the body as an empty string.
            if (entity != null) {
                jsonResult = EntityUtils.toString(entity);
            }
        } catch (Exception e) {
            Log.wtf("connection error", e);
            // The marker lets listeners tell a transport failure from an empty body. statusCode
            // stays 0 if execute itself threw.
            jsonResult = "**Exception**";
        } finally {
            // Closes the client's connections, whether or not the body was read.
            httpclient.getConnectionManager().shutdown();
        }
        return jsonResult;
    }

    @Override
    protected void onPostExecute(String result){
        // Runs on the UI thread with the values recorded in doInBackground.
        listener.onTaskCompleted(statusCode, result, actionTag, responseTime);
    }

    public interface TaskCallbackListener {
        public void onTaskCompleted(int statusCode, String jsonString, String actionTag, Date responseTime);
    }

}
