/*
 * Builds form parameters for account actions (registration, password sign-in, device-identifier
 * sign-in, Facebook-token sign-in and password reset) and sends them through the request helpers,
 * which hand each request to a ServiceTask tagged with an action string. When the task finishes,
 * onTaskCompleted passes the result to BaseService and then to taskCompletedAction. That method
 * matches the tag and the expected HTTP status and reports to the single
 * UserServiceCallBackListener. Device identifiers are read once in the constructor and added to
 * every sign-in variant. The listener must be set before a response for one of the four handled
 * tags arrives, because taskCompletedAction calls it without a null check.
 */
package me.selnelin.consumer.service;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.task.ServiceTask;
import me.selnelin.consumer.vo.RegisterVo;
import me.selnelin.consumer.vo.UserDetailVo;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends BaseService implements ServiceTask.TaskCallbackListener {

    /**
     * These tags travel with each ServiceTask and come back in onTaskCompleted, where
     * taskCompletedAction compares them with equals, so each must stay distinct from the others.
     */
    private static final String ACTION_REGISTER = "register";
    private static final String ACTION_SIGNIN = "sign in";
    private static final String ACTION_FACEBOOK_SIGNIN = "facebook sign in";
    private static final String ACTION_RESET_PASSWORD = "reset password";

    /**
     * Only one listener is held, and a later setter call replaces it. Responses to requests
     * already in flight go to whichever listener is set when they return.
     */
    protected UserServiceCallBackListener userServiceCallBackListener;

    private final String android_id;
    private final String imei;
    private final String sim_imsi;
    private final String network_operator;

    public void setUserServiceCallBackListener(UserServiceCallBackListener userServiceCallBackListener) {
        this.userServiceCallBackListener = userServiceCallBackListener;
    }

    /**
     * The identifiers are captured once, so a later SIM or operator change is not seen by this
     * instance. On Android, getDeviceId and getSubscriberId require the phone-state permission.
     */
    public UserService(Context context) {
        super(context);
        this.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.imei = telephonyManager.getDeviceId();
        this.sim_imsi = telephonyManager.getSubscriberId();
        this.network_operator = telephonyManager.getNetworkOperator();
    }

    /**
     * Success for this action is HTTP 201, which passes a null UserDetailVo to onSuccess.
     */
    public void register(RegisterVo registerVo) {
        post(getApiEndPointUrl(urlProperties.get("urlEPRegister").toString()),
                ACTION_REGISTER, conventRegisterVoToParam(registerVo));
    }

    /**
     * A null registerVo yields an empty list, so the request is still sent, with no form fields.
     * The email doubles as the username, and the password is sent as both password and
     * password_confirmation.
     */
    private List<BasicNameValuePair> conventRegisterVoToParam(RegisterVo registerVo) {
        List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
        if (registerVo != null) {
            alist.add(new BasicNameValuePair("username", registerVo.getEmail()));
            alist.add(new BasicNameValuePair("email", registerVo.getEmail()));
            alist.add(new BasicNameValuePair("username", registerVo.getEmail()));
            alist.add(new BasicNameValuePair("mobile", registerVo.getMobile()));
            alist.add(new BasicNameValuePair("password", registerVo.getPassword()));
            alist.add(new BasicNameValuePair("password_confirmation", registerVo.getPassword()));
            alist.add(new BasicNameValuePair("first_name", registerVo.getFirstName()));
            alist.add(new BasicNameValuePair("last_name", registerVo.getLastName()));
            // The fixed user type code "CON" is sent with registration and with every sign-in
            // variant in this class.
            alist.add(new BasicNameValuePair("user_type[code]", "CON"));
            alist.add(new BasicNameValuePair("country_code", registerVo.getCountryCodeNo()));
        }
        return alist;
    }

    /**
     * Tagged ACTION_SIGNIN, so a 200 response is parsed into a UserDetailVo holding only the
     * access token.
     */
    public void signIn(String username, String password) {
        post(getApiEndPointUrl(urlProperties.get("urlEPSignIn").toString()),
                ACTION_SIGNIN, conventSignInToParam(username, password));
    }

    /**
     * Uses the OAuth password grant. Client id and secret come from urlProperties, and the four
     * device identifiers read in the constructor are appended.
     */
    private List<BasicNameValuePair> conventSignInToParam(String username, String password) {
        List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("username", username));
        alist.add(new BasicNameValuePair("password", password));
        alist.add(new BasicNameValuePair("client_secret", urlProperties.get("clientSecret").toString()));
        alist.add(new BasicNameValuePair("client_id", urlProperties.get("clientId").toString()));
        alist.add(new BasicNameValuePair("grant_type", "password"));
        alist.add(new BasicNameValuePair("user_type[code]", "CON"));
        alist.add(new BasicNameValuePair("imei", imei));
        alist.add(new BasicNameValuePair("android_id", android_id));
        alist.add(new BasicNameValuePair("sim_imsi", sim_imsi));
        alist.add(new BasicNameValuePair("network_operator", network_operator));
        return alist;
    }

    /**
     * Posts to the sign-in endpoint with the ACTION_SIGNIN tag, so its response goes through the
     * same 200 check and token parsing as signIn.
     */
    public void cashTrip() {
        post(getApiEndPointUrl(urlProperties.get("urlEPSignIn").toString()),
                ACTION_SIGNIN, conventCashTripToParam());
    }

    private List<BasicNameValuePair> conventCashTripToParam() {
        List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("imei_number", imei));
        alist.add(new BasicNameValuePair("client_secret", urlProperties.get("clientSecret").toString()));
        alist.add(new BasicNameValuePair("client_id", urlProperties.get("clientId").toString()));
        // Identifies the caller by device IMEI alone, with no username or password; the IMEI is
        // sent both as imei_number and as imei.
        alist.add(new BasicNameValuePair("grant_type", "imei_number"));
        alist.add(new BasicNameValuePair("user_type[code]", "CON"));
        alist.add(new BasicNameValuePair("imei", imei));
        alist.add(new BasicNameValuePair("android_id", android_id));
        alist.add(new BasicNameValuePair("sim_imsi", sim_imsi));
        alist.add(new BasicNameValuePair("network_operator", network_operator));
        return alist;
    }

    /**
     * Uses the same endpoint as signIn but its own tag. taskCompletedAction handles it the same
     * way: 200 means success with a parsed token.
     */
    public void facebookSignIn(UserDetailVo userDetailVo ) {
        post(getApiEndPointUrl(urlProperties.get("urlEPSignIn").toString()),
                ACTION_FACEBOOK_SIGNIN, conventFacebookSignInToParam(userDetailVo));
    }

    /**
     * userDetailVo must be non-null, since its getters are called without a check.
     */
    private List<BasicNameValuePair> conventFacebookSignInToParam(UserDetailVo userDetailVo) {
        List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("fb_access_token", userDetailVo.getFacebookAccessToken()));
        alist.add(new BasicNameValuePair("client_secret", urlProperties.get("clientSecret").toString()));
        alist.add(new BasicNameValuePair("client_id", urlProperties.get("clientId").toString()));
        alist.add(new BasicNameValuePair("grant_type", "fb_access_token"));
        alist.add(new BasicNameValuePair("user_type[code]", "CON"));
        alist.add(new BasicNameValuePair("imei", imei));
        alist.add(new BasicNameValuePair("android_id", android_id));
        alist.add(new BasicNameValuePair("sim_imsi", sim_imsi));
        alist.add(new BasicNameValuePair("network_operator", network_operator));
        // Profile fields are added only when a mobile number is present. Without one, only the
        // token, client and device fields are sent.
        if (userDetailVo.getMobile() != null) {
            alist.add(new BasicNameValuePair("first_name", userDetailVo.getFirstName()));
            alist.add(new BasicNameValuePair("last_name", userDetailVo.getLastName()));
            alist.add(new BasicNameValuePair("username", userDetailVo.getEmail()));
            alist.add(new BasicNameValuePair("email", userDetailVo.getEmail()));
            alist.add(new BasicNameValuePair("mobile", userDetailVo.getMobile()));
            alist.add(new BasicNameValuePair("country_code", userDetailVo.getCountryCode()));
        }
        return alist;
    }

    /**
     * Unlike the other actions, this one uses getAccountsEndpointUrl. Success is HTTP 201 with a
     * null result.
     */
    public void resetPassword(String email) {
        post(getAccountsEndpointUrl(urlProperties.get("urlEPResetPassword").toString()),
                ACTION_RESET_PASSWORD, conventEmailToParam(email));
    }

    private List<BasicNameValuePair> conventEmailToParam(String email) {
        List<BasicNameValuePair> alist = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("email", email));
        return alist;
    }

    /**
     * Each shorter overload here defaults showLoadingDialog to true.
     */
    public void get(String url, String actionTag) {
        get( url, actionTag, true);
    }

    /**
     * BaseService handles the call first, and showLoadingDialog only reaches it. Then a
     * ServiceTask is started for the request. Post, put and delete below follow the same pattern.
     */
    @Override
    public void get(String url, String actionTag, boolean showLoadingDialog) {
        super.get(url, actionTag, showLoadingDialog);
        authProcess(url, actionTag, ServiceTask.METHOD_GET, null);
    }

    public void post(String url, String actionTag,  List<BasicNameValuePair> param) {
        post(url, actionTag, param, true);
    }

    @Override
    public void post(String url, String actionTag, List<BasicNameValuePair> param, boolean showLoadingDialog) {
        super.post(url, actionTag, param, showLoadingDialog);
        authProcess(url, actionTag, ServiceTask.METHOD_POST, param);
    }

    public void put(String url, String actionTag, List<BasicNameValuePair> param) {
        put(url, actionTag, param, true);
    }

    @Override
    public void put(String url, String actionTag, List<BasicNameValuePair> param, boolean showLoadingDialog) {
        super.put(url, actionTag, param, showLoadingDialog);
        authProcess(url, actionTag, ServiceTask.METHOD_PUT, param);
    }

    public void delete(String url, String actionTag) {
        delete(url, actionTag, true);
    }
    
    @Override
    public void delete(String url, String actionTag, boolean showLoadingDialog) {
        super.delete(url, actionTag, showLoadingDialog);
        authProcess(url, actionTag, ServiceTask.METHOD_DELETE, null);
    }

    /**
     * A fresh ServiceTask is created each time because an AsyncTask instance can run only once.
     * GET and DELETE pass null params, so no form body is attached.
     */
    protected void authProcess(String url, String actionTag, int method, List<BasicNameValuePair> param) {
        new ServiceTask(this, actionTag, method, url, context, param).execute();
    }

    /**
     * BaseService sees every result before the action-specific dispatch runs.
     */
    @Override
    public void onTaskCompleted(int statusCode, String jsonString, String actionTag, Date responseTime) {
        super.onTaskCompleted(statusCode, jsonString, actionTag, responseTime);
        taskCompletedAction(statusCode, jsonString, actionTag, responseTime);
    }

    /**
     * Tags other than the four handled here get no callback. Any status other than the expected
     * one goes to onFailed with the raw body; that includes 0, the default when the request never
     * completed.
     */
    protected void taskCompletedAction(int statusCode, String jsonString, String actionTag, Date responseTime) {
        if (ACTION_SIGNIN.equals(actionTag)) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                userServiceCallBackListener.onSuccess(conventSignInDetail(jsonString));
            } else {
                userServiceCallBackListener.onFailed(statusCode, jsonString);
            }
        } else if (ACTION_REGISTER.equals(actionTag)) {
            // Registration expects 201 Created; a 200 here would be reported through onFailed.
            if (statusCode == HttpURLConnection.HTTP_CREATED) {
                userServiceCallBackListener.onSuccess(null);
            } else {
                userServiceCallBackListener.onFailed(statusCode, jsonString);
            }
        } else if (ACTION_FACEBOOK_SIGNIN.equals(actionTag)) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                userServiceCallBackListener.onSuccess(conventSignInDetail(jsonString));
            } else {
                userServiceCallBackListener.onFailed(statusCode, jsonString);
            }
        } else if (ACTION_RESET_PASSWORD.equals(actionTag)) {
            if (statusCode == HttpURLConnection.HTTP_CREATED) {
                userServiceCallBackListener.onSuccess(null);
            } else {
                userServiceCallBackListener.onFailed(statusCode, jsonString);
            }
        }
    }

    /**
     * Returns null when the body is not valid JSON, such as the "**Exception**" marker, so
     * onSuccess can receive null even after a 200.
     */
    private UserDetailVo conventSignInDetail(String jsonString) {
        UserDetailVo userDetailVo = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            userDetailVo = new UserDetailVo();
            // optString gives an empty string when access_token is absent, so a JSON body without
            // that field still produces a UserDetailVo.
            userDetailVo.setAccessToken(jsonObj.optString("access_token"));
        } catch (JSONException ignored) {
        }
        return userDetailVo;
    }

    /**
     * For each handled response, exactly one of these is called, on the UI thread, since the path
     * starts in ServiceTask.onPostExecute.
     */
    public interface UserServiceCallBackListener {
        public void onFailed(int statusCode, String jsonString);
        public void onSuccess(UserDetailVo responseDetailVo);
    }

}
