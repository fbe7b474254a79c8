/*
 * Only data messages that carry extras are acted on; send-error and deleted types are just logged,
 * and other types are dropped. The gcm.notification.action value selects one of three paths. The
 * five partner-progress actions lead to WaitingDriverActivity, the two no-partner actions lead to
 * OrderConfirmActivity with a cancel button, and a partner cancellation goes to SignInHelper. The
 * ActivityStatusVo flag, kept by lyBaseActionBarActivity's onResume and onPause, decides between
 * starting the screen now through lyRouter and posting a notification whose tap opens it.
 * Partner-arrived state reaches the screens through the "user information preference" file.
 */
package me.selnelin.consumer.receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.selnelin.consumer.OrderConfirmActivity;
import me.selnelin.consumer.R;
import me.selnelin.consumer.WaitingDriverActivity;
import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyRouter;
import me.selnelin.consumer.service.GCMService;
import me.selnelin.consumer.vo.ActivityStatusVo;

/**
 * Handles incoming GCM messages: routes to the matching screen when the app is
 * visible, otherwise posts a local notification.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
   /**
    * Serves as both the notification id and the PendingIntent request code. With
    * FLAG_CANCEL_CURRENT, each new PendingIntent for the same activity replaces the previous one,
    * so a tap never carries stale extras.
    */
   public static final int NOTIFICATION_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Used only to translate notification titles.
        TranslationHelper translationHelper = new TranslationHelper(context);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type, ignoring any message
             * types that are not recognized.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(this.getClass() + " GCM ERROR", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.i(this.getClass() + " GCM DELETE", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(this.getClass() + " GCM MESSAGE", extras.toString());

                // The five partner-progress actions take the else branch. Every other action,
                // including a missing one whose null matches nothing, goes through the inner
                // checks.
                if (!CommonConstants.GCM_ORDER_ACCEPTED.equals(extras.getString("gcm.notification.action")) &&
                        !CommonConstants.GCM_PARTNER_TOO_LATE.equals(extras.getString("gcm.notification.action")) &&
                        !CommonConstants.GCM_PARTNER_ARRIVED.equals(extras.getString("gcm.notification.action")) &&
                        !CommonConstants.GCM_PARTNER_ARRIVING.equals(extras.getString("gcm.notification.action")) &&
                        !CommonConstants.GCM_PARTNER_PICKUP.equals(extras.getString("gcm.notification.action"))){
                    // Actions that are neither no-partner nor a partner cancellation fall through
                    // and are ignored.
                    if (!CommonConstants.GCM_NO_AVAILABLE_PARTNER.equals(extras.getString("gcm.notification.action")) &&
                            !CommonConstants.GCM_NOBODY_PICK_ORDER.equals(extras.getString("gcm.notification.action"))) {
                        if (CommonConstants.GCM_CANCELED_BY_PARTNER.equals(extras.getString("gcm.notification.action"))) {
                            SignInHelper signInHelper = new SignInHelper(
                                    context);
                            // Handled the same whether or not the app is visible, and nothing is
                            // shown from here.
                            signInHelper.cancelOrderByPartner();
                        }
                    } else {
                        if (ActivityStatusVo.isVisible()) {
                            // Put into the bundle so lyRouter copies it to OrderConfirmActivity;
                            // showKeepWaitButton is not set here, so it reads as false.
                            extras.putBoolean("showCancelButton", true);

                            lyRouter router = new lyRouter(context);
                            router.routeByStatus(CommonConstants.PAGE_ORDER_CONFIRM, extras);
                        } else {
                            Intent notificationIntent = new Intent(context, OrderConfirmActivity.class);
                            // CLEAR_TOP closes activities above an existing OrderConfirmActivity
                            // in the task.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            notificationIntent.putExtra("showCancelButton", true);

                            // Same 0 fallback as lyRouter for a missing or non-numeric id.
                            int salesOrderId = 0;
                            try {
                                salesOrderId = Integer.parseInt(extras.getString("gcm.notification.sales_order_id"));
                            }catch (Exception e) {
                                
                            }
                            
                            notificationIntent.putExtra("sales_order_id"
                                    , salesOrderId);

                            // The title goes through TranslationHelper.getName, while the body is
                            // used as sent.
                            GCMService.sendLocalNotification(context, NOTIFICATION_ID,
                                    R.drawable.ic_stat_notification,
                                    translationHelper.getName(extras.getString("gcm.notification.title")),
                                    extras.getString("gcm.notification.body"),
                                    context.getResources().getString(R.string.app_name), true,
                                    PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent,
                                            PendingIntent.FLAG_CANCEL_CURRENT));
                        }
                    }
                } else {
                    // Writes both flags on every progress action while visible. PICKUP stores
                    // alert false and arrived true, and ARRIVED stores both true. ACCEPTED,
                    // TOO_LATE and ARRIVING reset both to false.
                    if (ActivityStatusVo.isVisible()) {
                        SharedPreferences settings = context.getSharedPreferences("user information preference", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("partner arrived alert", CommonConstants.GCM_PARTNER_ARRIVED.equals(extras.getString("gcm.notification.action")));
                        editor.putBoolean("partner arrived",
                                CommonConstants.GCM_PARTNER_ARRIVED.equals(extras.getString("gcm.notification.action")) ||
                                        CommonConstants.GCM_PARTNER_PICKUP.equals(extras.getString("gcm.notification.action")));
                        // commit() writes synchronously, so the flags are stored before the
                        // waiting screen is started.
                        editor.commit();

                        // Only a too-late partner gets the cancel button.
                        extras.putBoolean("showCancelButton",
                                CommonConstants.GCM_PARTNER_TOO_LATE.equals(extras.getString("gcm.notification.action")));

                        lyRouter router = new lyRouter(context);
                        router.routeByStatus(CommonConstants.PAGE_WAITING, extras);

                        // Only an accepted order vibrates for 500 ms and plays the default
                        // notification sound; the other progress actions route silently.
                        if (CommonConstants.GCM_ORDER_ACCEPTED.equals(extras.getString("gcm.notification.action"))) {
                            // Use the Vibrator class to generate the vibration for given time period in milliseconds.
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // Get instance of Vibrator from current Context
                            vibrator.vibrate(500);

                            // A failure to get or play the ringtone, including a null Ringtone, is
                            // caught and printed, and the routing already done stands.
                            try {
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                RingtoneManager.getRingtone(context, notification).play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Unlike the visible path, this one only ever sets "partner arrived" to
                        // true and never touches "partner arrived alert". Other actions leave the
                        // stored values as they are.
                        Intent notificationIntent = new Intent(context, WaitingDriverActivity.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        int salesOrderId = 0;
                        try {
                            salesOrderId = Integer.parseInt(extras.getString("gcm.notification.sales_order_id"));
                        }catch (Exception e) {

                        }
                        
                        if (CommonConstants.GCM_PARTNER_ARRIVED.equals(extras.getString("gcm.notification.action")) ||
                                CommonConstants.GCM_PARTNER_PICKUP.equals(extras.getString("gcm.notification.action"))) {//partner arrived
                            SharedPreferences settings = context.getSharedPreferences("user information preference", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();

                            editor.putBoolean("partner arrived", true);

                            editor.commit();
                        }

                        notificationIntent.putExtra("sales_order_id"
                                , salesOrderId);
                        // Same rule as when visible: only TOO_LATE turns on the cancel button.
                        notificationIntent.putExtra("showCancelButton"
                                , CommonConstants.GCM_PARTNER_TOO_LATE.equals(extras.getString("gcm.notification.action")));

                        GCMService.sendLocalNotification(context, NOTIFICATION_ID,
                                R.drawable.ic_stat_notification,
                                translationHelper.getName(extras.getString("gcm.notification.title")),
                                extras.getString("gcm.notification.body"),
                                context.getResources().getString(R.string.app_name), true,
                                PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                }
            }
        }
        // Reached for every broadcast, including empty and ignored messages.
        setResultCode(Activity.RESULT_OK);
    }

}
