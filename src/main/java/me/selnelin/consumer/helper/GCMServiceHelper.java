/*
 * Registers the device for push messages and stores or removes that registration on the app
 * server. The constructor loads serverconfig.properties from assets. getGcmRegID passes its
 * productID to GCMService and sends the registration ID to saveGcmRegID. That happens from the
 * send callback, or at once when startGCM reports AVAILABLE. saveGcmRegID posts the ID with the
 * telephony device ID through OAuthUserService. On success the server's user device ID is kept
 * under PREF_USER and the listener is notified, and deleteGCMID removes the device ID the same
 * way. The listener must be set before either call, and the Activity must be a
 * lyBaseActionBarActivity for the failure alerts.
 */
package me.selnelin.consumer.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.selnelin.consumer.R;
import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.GCMService;
import me.selnelin.consumer.service.OAuthUserService;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

public class GCMServiceHelper {
    private Activity activity;
    private Properties properties;
    private GCMSaveRegIdCallbackListener gCMSaveRegIdCallbackListener;

    public GCMServiceHelper(Activity activity) {
        this.activity = activity;

        Resources resources = activity.getResources();
        AssetManager assetManager = resources.getAssets();

        // If the file cannot be read nothing is reported here, yet getGcmRegID depends on
        // productID having been loaded.
        try {
            InputStream inputStream = assetManager.open("serverconfig.properties");
            properties = new Properties();
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
        }
    }

    public void setgCMSaveRegIdCallbackListener(GCMSaveRegIdCallbackListener gCMSaveRegIdCallbackListener) {
        this.gCMSaveRegIdCallbackListener = gCMSaveRegIdCallbackListener;
    }

    public void getGcmRegID() {
        GCMService gcmService = new GCMService(activity, properties.get("productID").toString(), new GCMService.GCMServiceListener() {
            @Override
            public void gcmRegistered(boolean bSuccess, String sRegistrationID) {
                System.out.print(sRegistrationID);
                Log.d("Reged", sRegistrationID);
            }

            @Override
            public boolean gcmSendRegistrationIdToAppServer(String sRegistrationID) {
                System.out.print(sRegistrationID);
                Log.d("RegSend", sRegistrationID);
                saveGcmRegID(sRegistrationID);
                return false;
            }
        });
        // When GCM is already AVAILABLE the existing ID is saved directly. Otherwise saving relies
        // on gcmSendRegistrationIdToAppServer being called.
        if (gcmService.startGCM() == GCMService.GCMState.AVAILABLE) {
            // get registration ID and set to AppServer
            saveGcmRegID(gcmService.getRegistrationId());
        }

    }

    private void saveGcmRegID(String deviceGcmRegId) {
        OAuthUserService oAuthUserService = new OAuthUserService(activity);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            private final int INVALID_INPUT = 401;
            private final int INSERT_FAILED = 500;

            @Override
            public void onSuccess(UserDetailVo resultVo) {
                // The server's device ID is committed under USER_DEVICE_ID before the listener
                // runs, so the listener already finds it stored.
                SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(CommonConstants.USER_DEVICE_ID, resultVo.getUserDeviceID());
                editor.commit();
                gCMSaveRegIdCallbackListener.onSuccess();
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                // remove session from SharedPreferences
                SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
                // A failed save also removes ACCESS_TOKEN, the key SignInHelper writes before
                // starting sign-in.
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(CommonConstants.ACCESS_TOKEN);
                editor.commit();

                //Alert error
                String sBody, sTitle;
                // A server error body is translated and shown under the app name. A blank body or
                // the "**Exception**" marker shows the offline alert instead.
                if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                    TranslationHelper translationHelper = new TranslationHelper(activity);
                    sBody = translationHelper.getAlertMessage(defaultErrorJson);
                    sTitle = activity.getResources().getString(R.string.app_name);
                } else {
                    sBody = activity.getResources().getString(R.string.alert_offline_text);
                    sTitle = activity.getResources().getString(R.string.alert_offline_title);
                }
                ((lyBaseActionBarActivity) activity).showAlert(activity, sTitle, sBody);
            }
        });
        // get device id
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission. Its value is sent along with the
        // registration ID.
        String deviceId = tm.getDeviceId();

        // save device GCM Registration ID
        oAuthUserService.saveGcmRegID(deviceGcmRegId, deviceId);
    }

    public void deleteGCMID() {
        // get device id
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The delete request identifies the device only by this telephony device ID.
        String deviceId = tm.getDeviceId();
        OAuthUserService oAuthUserService = new OAuthUserService(activity);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            private final int INVALID_INPUT = 422;
            private final int INSERT_FAILED = 500;

            @Override
            public void onSuccess(UserDetailVo resultVo) {
                // delete session user
                SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Only USER_DEVICE_ID is removed; the access token and the other session keys
                // stay.
                editor.remove(CommonConstants.USER_DEVICE_ID);
                editor.commit();
                // return callback
                gCMSaveRegIdCallbackListener.onSuccess();
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                // Alert
                String sBody, sTitle;
                // Every failure shows the offline alert, whatever the status code or body.
                sBody = activity.getResources().getString(R.string.alert_offline_text);
                sTitle = activity.getResources().getString(R.string.alert_offline_title);

                ((lyBaseActionBarActivity) activity).showAlert(activity, sTitle, sBody);
            }
        });
        oAuthUserService.deleteGcmRegID(deviceId);
    }

    /**
     * A single callback, fired after the server confirms either a save or a delete.
     */
    public interface GCMSaveRegIdCallbackListener {
        public void onSuccess();
    }
}
