/*
 * Account operations for a signed-in user: changing the password, viewing and editing the profile,
 * saving and deleting the push registration id, and mobile verification. Each public method builds
 * an endpoint URL from a property key, converts its arguments into form parameters and sends the
 * request under its own action tag through the inherited request methods, which end in
 * authProcess. When the task finishes, taskCompletedAction matches the tag, checks the status that
 * action expects and calls userServiceCallBackListener with a parsed UserDetailVo, with null, or
 * with the failure status and raw body.
 */
package me.selnelin.consumer.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.task.OAuthServiceTask;
import me.selnelin.consumer.vo.UserDetailVo;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthUserService extends UserService
{
    /**
     * Each tag is a distinct string, so taskCompletedAction can tell which request a result
     * belongs to.
     */
    private static final String ACTION_CHANGE_PASSWORD  = "change password";
    private static final String ACTION_VIEW_PROFILE     = "view profile";
    private static final String ACTION_CHANGE_PROFILE   = "change profile";
    private static final String ACTION_SAVE_GCM_REG_ID  = "save gcm reg id";
    private static final String ACTION_DELETE_GCM_REG_ID= "delete gcm reg id";
    private static final String ACTION_VERIFY_MOBILE    = "verify mobile";
    private static final String ACTION_RESEND_VERIFY_CODE="resend verify code";
    /**
     * Sent as the "type" field when saving a registration id, and also formatted into the delete
     * URL.
     */
    private static final String TYPE_USER_DEVICE_GCM    = "gcm-registration-id";

    public OAuthUserService(Context context)
    {
        super(context);
    }

//----------------------------------------Change Password-----------------------------------

    public void changePassword(String oldPassword, String newPassword)
    {
        put(getApiEndPointUrl(urlProperties.get("urlEPChangePassword").toString()),
                ACTION_CHANGE_PASSWORD,
                conventChangePasswordToParam(oldPassword, newPassword));
    }

    private List<BasicNameValuePair> conventChangePasswordToParam(String oldPassword, String newPassword)
    {
        List<BasicNameValuePair> alist  = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("current_password", oldPassword));
        alist.add(new BasicNameValuePair("password", newPassword));
        // The new password is sent twice, as both password and password_confirmation, so callers
        // supply it only once.
        alist.add(new BasicNameValuePair("password_confirmation", newPassword));

        return alist;
    }

//----------------------------------------ViewProfile-----------------------------------

    public void viewProfile(boolean showLoadingDialog)
    {
        get(getApiEndPointUrl(urlProperties.get("urlEPProfile").toString()),
                ACTION_VIEW_PROFILE,
                showLoadingDialog);
    }

    /**
     * Defaults to showing the loading dialog.
     */
    public void viewProfile()
    {
        viewProfile(true);
    }

//----------------------------------------ChangeProfile-----------------------------------

    public void changeProfile(UserDetailVo userDetailVo)
    {
        put(getApiEndPointUrl(urlProperties.get("urlEPProfile").toString()),
                ACTION_CHANGE_PROFILE,
                conventChangeProfileToParam(userDetailVo));
    }

    private List<BasicNameValuePair> conventChangeProfileToParam(UserDetailVo userDetailVo)
    {
        List<BasicNameValuePair> alist  = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("first_name", userDetailVo.getFirstName()));
        alist.add(new BasicNameValuePair("last_name", userDetailVo.getLastName()));
        alist.add(new BasicNameValuePair("mobile",userDetailVo.getMobile()));
        alist.add(new BasicNameValuePair("email", userDetailVo.getEmail()));
        // The username field always carries the email value, not a separate user name.
        alist.add(new BasicNameValuePair("username", userDetailVo.getEmail()));
        alist.add(new BasicNameValuePair("country_code", userDetailVo.getCountryCode()));

        return alist;
    }

//-------------------------------------SaveRegId-------------------------------

    public void saveGcmRegID(String regID,String IMEI)
    {
        // Saved without a loading dialog. The helper takes IMEI first and regID second, the
        // reverse of this method's parameter order.
        post(getApiEndPointUrl(urlProperties.get("urlEPGcmRegID").toString()),
                ACTION_SAVE_GCM_REG_ID,
                conventRegIDToParam(IMEI, regID), false);
    }

    private List<BasicNameValuePair> conventRegIDToParam(String IMEI, String regID)
    {
        List<BasicNameValuePair> alist  = new ArrayList<BasicNameValuePair>();
        alist.add(new BasicNameValuePair("type", TYPE_USER_DEVICE_GCM));
        alist.add(new BasicNameValuePair("imei", IMEI));
        alist.add(new BasicNameValuePair("value", regID));
        return alist;
    }

//-------------------------------------DeleteRegId-------------------------------

    public void deleteGcmRegID(String IMEI)
    {
        // The urlEPGcmDelID value is a format pattern: its first placeholder receives the type and
        // its second the IMEI. For example, a pattern "/devices/%s/%s" gives
        // "/devices/gcm-registration-id/" followed by the IMEI.
        delete(String.format(getApiEndPointUrl(urlProperties.get("urlEPGcmDelID").toString()),TYPE_USER_DEVICE_GCM, IMEI),
                ACTION_DELETE_GCM_REG_ID);
    }

//-------------------------------------ResendVerifyCode-------------------------------

    public void resendVerifyCode()
    {
        // A POST with no parameters to the same urlEPVerifyMobile path that verifyMoble sends a
        // PUT to.
        post(getApiEndPointUrl(urlProperties.get("urlEPVerifyMobile").toString()),
        ACTION_RESEND_VERIFY_CODE,
        null);
    }

//-------------------------------------VerifyCode-------------------------------

    public void verifyMoble(String code)
    {
        // The code is added as one more path segment after a slash, so code 1234 gives the verify
        // path followed by "/1234"; it is not encoded.
        put(getApiEndPointUrl(urlProperties.get("urlEPVerifyMobile").toString()) + "/" + code,
                ACTION_VERIFY_MOBILE,
                null);
    }

//--------------------------------------Http Request ----------------------------------

    @Override
    protected void authProcess(String url, String actionTag,int method, List<BasicNameValuePair> param)
    {
        // Does the same steps as the inherited authProcess, declared again in this class.
        SharedPreferences sharedPref    = context.getSharedPreferences("user information preference",
                Context.MODE_PRIVATE);
        OAuthServiceTask serviceTask    = new OAuthServiceTask(this, actionTag, method, url, context, param);
        serviceTask.setAccessToken(sharedPref.getString("access token", null));
        serviceTask.execute();
    }

//--------------------------------------Task Call Back-----------------------------------

    @Override
    protected void taskCompletedAction(int statusCode,String responseEntity,String actionTag, Date responseDateTime)
    {
        // The tag checks are separate ifs rather than else-if, but the tags are all different, so
        // at most one branch runs for a result.
        if(ACTION_CHANGE_PASSWORD.equals(actionTag))
        {
            if(statusCode == HttpStatus.SC_OK)
            {
                // A password change reports success with a null payload, so listeners must not
                // expect a body.
                userServiceCallBackListener.onSuccess(null);
            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }

        if(ACTION_VIEW_PROFILE.equals(actionTag))
        {
            if(statusCode == HttpStatus.SC_OK)
            {
                // conventJsonToObject returns null for malformed JSON, so onSuccess can receive
                // null even after a 200.
                userServiceCallBackListener.onSuccess(conventJsonToObject(responseEntity));

            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }

        if(ACTION_CHANGE_PROFILE.equals(actionTag))
        {
            if(statusCode == HttpStatus.SC_OK)
            {
                userServiceCallBackListener.onSuccess(conventJsonToObject(responseEntity));
            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }

        if(ACTION_SAVE_GCM_REG_ID.equals(actionTag))
        {
            if (statusCode == HttpStatus.SC_CREATED)
            {
                // Success needs 201 Created, and it delivers a UserDetailVo that holds only the
                // device id.
                userServiceCallBackListener.onSuccess(conventJsonToDevID(responseEntity));
            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }

        if(ACTION_DELETE_GCM_REG_ID.equals(actionTag))
        {
            // Deletion expects 204 No Content; any other status, including 200, is reported as a
            // failure.
            if (statusCode == HttpStatus.SC_NO_CONTENT)
            {
                userServiceCallBackListener.onSuccess(null);
            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }

        if(ACTION_RESEND_VERIFY_CODE.equals(actionTag))
        {
            if(statusCode == HttpStatus.SC_CREATED)
            {
                userServiceCallBackListener.onSuccess(null);
            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }

        if(ACTION_VERIFY_MOBILE.equals(actionTag))
        {
            // Verification needs both a 200 and a non-blank body; an empty 200 reply counts as a
            // failure.
            if(statusCode == HttpStatus.SC_OK && !StringHelper.isBlank(responseEntity))
            {
                userServiceCallBackListener.onSuccess(null);
            }
            else
            {
                userServiceCallBackListener.onFailed(statusCode, responseEntity);
            }
        }
    }

//--------------------------------------Convert Json to Object----------------------------------

    private UserDetailVo conventJsonToObject(String jsonString)
    {
        // Stays null if the JSON cannot be parsed, and that null is what callers get back.
        UserDetailVo userDetailVo = null;

        try
        {
            JSONObject userProfile  = new JSONObject(jsonString);
            userDetailVo = new UserDetailVo();
            // optString gives an empty string for a missing key, so an absent field becomes ""
            // rather than null.
            userDetailVo.setFirstName(userProfile.optString("first_name"));
            userDetailVo.setLastName(userProfile.optString("last_name"));
            userDetailVo.setMobile(userProfile.optString("mobile"));
            userDetailVo.setEmail(userProfile.optString("email"));
            // Every plus sign is removed, so "+65" is stored as "65".
            userDetailVo.setCountryCode(userProfile.optString("country_code").replace("+", ""));
            userDetailVo.setStatus(userProfile.optString("status"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return userDetailVo;
    }

    private UserDetailVo conventJsonToDevID(String jsonString)
    {
        UserDetailVo userDetailVo = null;

        try
        {
            JSONObject userDevice  = new JSONObject(jsonString);
            userDetailVo = new UserDetailVo();
            // Only the device id is filled in, and every other field of the returned object is
            // left unset.
            userDetailVo.setUserDeviceID(userDevice.optString("user_device_id"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return userDetailVo;
    }
}
