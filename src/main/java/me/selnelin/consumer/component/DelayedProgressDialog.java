/*
 * Shows a non-cancelable progress dialog only after a delay. show() builds the dialog and posts
 * its Runnable to one static Handler. cancel() removes that Runnable, so a dialog cancelled before
 * the delay ends never appears.
 */
package me.selnelin.consumer.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class DelayedProgressDialog extends ProgressDialog {
    private static Handler dialogHandler = new Handler();
    private Runnable runner;

    public DelayedProgressDialog(Context c) {
        super(c);
    }

    public static ProgressDialog show(Context c, CharSequence title, CharSequence msg, long delayMilliSec) {
        final DelayedProgressDialog pd = new DelayedProgressDialog(c);
        pd.setTitle(title);
        pd.setMessage(msg);
        pd.setCancelable(false);
        pd.runner = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception thrown by show() when the delay ends is ignored, so it does
                    // not reach the Handler's thread.
                    pd.show();
                } catch (Exception e) {}
            }
        };
        dialogHandler.postDelayed(pd.runner, delayMilliSec);
        return pd;
    }

    @Override
    public void cancel() {
        dialogHandler.removeCallbacks(runner); // If action has not occurred yet, it will be canceled.
        super.cancel();
    }

}
