/*
 * Extends ServiceTask so each request also carries the stored access token as a Bearer
 * Authorization header, added after the base User-Agent header. The token must be set before
 * execute, because the header is built inside the background request.
 */
package me.selnelin.consumer.task;

import android.content.Context;

import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class OAuthServiceTask extends ServiceTask {

    /**
     * Read by setHeader on the background thread when the request is built.
     */
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public OAuthServiceTask(TaskCallbackListener listener, String actionTag, int requestMethod, String url, Context context) {
        super(listener, actionTag, requestMethod, url, context);
    }

    public OAuthServiceTask(TaskCallbackListener listener, String actionTag, int requestMethod, String url, Context context,
                            List<BasicNameValuePair> param) {
        super(listener, actionTag, requestMethod, url, context, param);
    }

    @Override
    protected void setHeader(HttpRequestBase httpRequestBase) {
        // The base User-Agent header is set first, then the Authorization header is added
        // alongside it.
        super.setHeader(httpRequestBase);
        httpRequestBase.setHeader("Authorization", "Bearer " + accessToken);
    }

}
