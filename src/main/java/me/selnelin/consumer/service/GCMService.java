/*
 * Registers this device for cloud messages once and remembers the id. startGCM looks in a private
 * preference file: if an id is kept it answers AVAILABLE at once, otherwise it starts RegisterTask
 * and answers REGISTERING. The task calls register off the main thread. Its onPostExecute then
 * saves the id, hands it to the listener for the app server and reports success, or reports
 * failure with the exception text. sendLocalNotification stands apart and posts a notification
 * built from the given parts.
 */
package me.selnelin.consumer.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's GCM registration id for the sender id. The id is kept in its own preference
 * file; registering runs in the background and reports through GCMServiceListener on the main
 * thread.
 */
public class GCMService {
    /**
     * The file name and key are shared by getRegistrationId and storeRegistrationId. Changing
     * either hides an id that is already kept, so startGCM registers again.
     */
    private static final String PREF_GCM = "gcm preference";
    private static final String REGISTRATION_ID = "registration id";

    /**
     * The activity supplies both the preferences and the context for the messaging instance. The
     * inner task holds it until onPostExecute has run.
     */
    private Activity activity;
    private String senderId;
    private GCMServiceListener gcmServiceListener;

    public GCMService(Activity activity, String senderId, GCMServiceListener gcmServiceListener) {
        this.activity = activity;
        this.senderId = senderId;
        this.gcmServiceListener = gcmServiceListener;
    }

    //AVAILABLE when an id is kept already; otherwise registers and answers through the listener
    public GCMState startGCM() {
        if (getRegistrationId() != null) {
            return GCMState.AVAILABLE;
        }

        // A new task starts on every call that finds no kept id. Two calls made before the first
        // task ends both register.
        new RegisterTask().execute();
        return GCMState.REGISTERING;
    }

    //the kept registration id, or null when there is none
    public String getRegistrationId() {
        return activity.getSharedPreferences(PREF_GCM, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
    }

    private void storeRegistrationId(String registrationId) {
        SharedPreferences settings = activity.getSharedPreferences(PREF_GCM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(REGISTRATION_ID, registrationId);
        // commit writes before it returns, so a getRegistrationId call made by the listener right
        // after this sees the new id.
        editor.commit();
    }

    public static void sendLocalNotification(Context context, int notificationId, int smallIcon,
            String title, String message, String ticker, boolean autoCancel, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setAutoCancel(autoCancel)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting again with the same notificationId replaces the notification already shown under
        // that id.
        notificationManager.notify(notificationId, builder.build());
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {
        /**
         * Set only when register throws, and read later in onPostExecute, which runs after
         * doInBackground has finished.
         */
        private String error = "";

        @Override
        protected String doInBackground(Void... params) {
            try {
                // register blocks on the network, which is why it runs in doInBackground and not
                // on the main thread.
                return GoogleCloudMessaging.getInstance(activity).register(senderId);
            } catch (IOException e) {
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String registrationId) {
            // Both a null id (after an exception) and an empty id take the failure branch.
            if (registrationId != null && !registrationId.isEmpty()) {
                // kept whatever the app server answers
                storeRegistrationId(registrationId);
                // The boolean this returns is ignored. gcmRegistered(true, ...) follows whatever
                // it returns.
                gcmServiceListener.gcmSendRegistrationIdToAppServer(registrationId);
                gcmServiceListener.gcmRegistered(true, registrationId);
            } else {
                gcmServiceListener.gcmRegistered(false, error);
            }
        }
    }

    /**
     * Both callbacks run on the main thread from onPostExecute. On failure, the second argument of
     * gcmRegistered is the error text, not an id.
     */
    public interface GCMServiceListener {
        void gcmRegistered(boolean bSuccess, String sRegistrationID);

        boolean gcmSendRegistrationIdToAppServer(String sRegistrationID);
    }

    public enum GCMState {
        AVAILABLE,
        REGISTERING
    }
}
