/*
 * Maps a screen status code to the activity that shows it and starts that activity from the stored
 * context. GcmBroadcastReceiver calls it with the message extras. The order-confirm and waiting
 * branches copy button flags and the sales order id from those extras; the other targets ignore
 * them. Each intent it builds carries FLAG_ACTIVITY_NEW_TASK, which Android needs when starting an
 * activity from a context that is not an Activity, such as a receiver's.
 */
package me.selnelin.consumer.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.selnelin.consumer.BillingActivity;
import me.selnelin.consumer.EndTravelActivity;
import me.selnelin.consumer.OrderConfirmActivity;
import me.selnelin.consumer.PickServiceActivity;
import me.selnelin.consumer.RegisterActivity;
import me.selnelin.consumer.TravelingActivity;
import me.selnelin.consumer.WaitingDriverActivity;
import me.selnelin.consumer.constant.CommonConstants;

public class lyRouter {
    /**
     * Used for every startActivity; because every intent sets NEW_TASK, it need not be an
     * Activity.
     */
    Context context;

    public lyRouter(Context context) {
        this.context = context;
    }

    public void routeByStatus(int status){
        // Without extras, the order-confirm and waiting screens get no button flags or order id.
        routeByStatus(status, null);
    }

    public void routeByStatus(int status, Bundle extra){
        // Zero and negative codes also open PickServiceActivity, and the raw status is passed
        // along. Codes above 7 open nothing.
        if (status <= 1) {
            Intent intent = new Intent(context, PickServiceActivity.class);
            // Only this screen receives the status code itself.
            intent.putExtra("status", status);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (status == CommonConstants.PAGE_ORDER_CONFIRM){
            Intent intent = new Intent(context, OrderConfirmActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extra != null) {
                // Bundle.getBoolean returns false for a missing key, so absent flags arrive as
                // false.
                intent.putExtra("showKeepWaitButton", extra.getBoolean("showKeepWaitButton"));
                intent.putExtra("showCancelButton", extra.getBoolean("showCancelButton"));
                int salesOrderId = 0;
                try {
                    // getString returns null for a missing key, and parseInt(null) throws. The
                    // empty catch then keeps 0: "42" gives 42, while "abc" or no id gives 0.
                    salesOrderId = Integer.parseInt(extra.getString("gcm.notification.sales_order_id"));
                } catch (Exception e) {

                }
                // Put only when extras were given; without extras the activity gets no
                // sales_order_id extra at all.
                intent.putExtra("sales_order_id", salesOrderId);
            }
            context.startActivity(intent);
        } else if (status==CommonConstants.PAGE_WAITING){
            Intent intent = new Intent(context, WaitingDriverActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extra != null) {
                int salesOrderId = 0;
                try {
                    salesOrderId = Integer.parseInt(extra.getString("gcm.notification.sales_order_id"));
                }catch (Exception e) {
                    
                }
                
                intent.putExtra("sales_order_id", salesOrderId);
                intent.putExtra("showCancelButton",
                        extra.getBoolean("showCancelButton"));
                intent.putExtra("showStartButton",
                        extra.getBoolean("showStartButton"));
            }
            context.startActivity(intent);
        } else if (status==CommonConstants.PAGE_TRAVELING) {
            Intent intent = new Intent(context, TravelingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (status==CommonConstants.PAGE_BILL) {
            Intent intent = new Intent(context, BillingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (status==CommonConstants.PAGE_END) {
            Intent intent = new Intent(context, EndTravelActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (status==7) {
            Intent intent = new Intent(context, RegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
