/*
 * Runs sign-in and order-reset steps on the PREF_USER preferences. requiredVerifyMobile stores a
 * new access token and fetches the profile. A "pending" user goes to VerifyMobileActivity, and any
 * other user goes on to commonSignIn. commonSignIn registers for push messages and, once the
 * device ID is saved, stores the sign-in flags and routes with lyRouter. checkUserStatus makes the
 * same status check for an existing session and finishes the calling Activity.
 * cancelOrderByPartner and terminateOrder clear order keys and move on; the first needs the
 * Context constructor, the others need an Activity.
 */
package me.selnelin.consumer.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.selnelin.consumer.LandingActivity;
import me.selnelin.consumer.R;
import me.selnelin.consumer.VerifyMobileActivity;
import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.library.lyRouter;
import me.selnelin.consumer.service.OAuthUserService;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

public class SignInHelper {
    private Activity activity;
    /**
     * Set only by the two- and three-argument constructors, otherwise false. It is written to
     * FACEBOOK_LOGIN on sign-in.
     */
    private boolean facebookLogin;
    /**
     * Set only by the three-argument constructor; while it is null, requiredVerifyMobile does
     * nothing.
     */
    private String accessToken;
    /**
     * Set only by the Context constructor, which leaves activity null; only cancelOrderByPartner
     * reads it.
     */
    private Context context;

    public SignInHelper(Activity activity, String accessToken, boolean facebookLogin) {
        this(activity, facebookLogin);
        this.accessToken = accessToken;
    }

    public SignInHelper(Activity activity, boolean facebookLogin) {
        this(activity);
        this.facebookLogin = facebookLogin;
    }

    public SignInHelper(Activity activity) {
        this.activity = activity;
    }

    public SignInHelper(Context context) {
        this.context = context;
    }

    public void requiredVerifyMobile() {
        // The token is committed before viewProfile is called and removed again in onFailed, so a
        // failed check leaves no token stored.
        if (accessToken != null) {
            // set session to SharedPreferences
            SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(CommonConstants.ACCESS_TOKEN, accessToken);
            editor.commit();
            OAuthUserService userService = new OAuthUserService(activity);
            userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
                @Override
                public void onSuccess(UserDetailVo resultVo) {
                    // Only an exact "pending" goes to verification. A null status or any other
                    // value continues to commonSignIn.
                    if ("pending".equals(resultVo.getStatus())) {
                        // redirect to verify mobile page
                        Intent intent = new Intent(activity, VerifyMobileActivity.class);
                        intent.putExtra("registerVo", resultVo.userDetailVoToRegisterVo());
                        intent.putExtra("facebookSignIn", facebookLogin);
                        activity.startActivity(intent);
                    } else {
                        commonSignIn(true);
                    }
                }

                @Override
                public void onFailed(int statusCode, String defaultErrorJson) {
                    SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove(CommonConstants.ACCESS_TOKEN);
                    editor.commit();
                }
            });
            // get user profile to check the status
            userService.viewProfile();
        }
    }

    /**
     * The flags are written and routing happens only after the device ID save succeeds. If that
     * save fails, nothing here is stored.
     */
    public void commonSignIn(final boolean alreadySignIn) {
        GCMServiceHelper gCMServiceHelper = new GCMServiceHelper(activity);
        gCMServiceHelper.setgCMSaveRegIdCallbackListener(new GCMServiceHelper.GCMSaveRegIdCallbackListener() {
            @Override
            public void onSuccess() {
                SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(CommonConstants.ALREADY_SIGN_IN, alreadySignIn);
                editor.putBoolean(CommonConstants.FACEBOOK_LOGIN, facebookLogin);
                editor.commit();
                lyRouter router = new lyRouter(activity.getApplication());
                // 1 is the value of CommonConstants.PAGE_LANDING.
                router.routeByStatus(1);
            }
        });
        gCMServiceHelper.getGcmRegID();
    }

    /**
     * showLoadingDialog is passed to viewProfile. parent owns the error dialogs and is the
     * Activity finished at the end, while the request and the routing use the activity field.
     */
    public void checkUserStatus(boolean showLoadingDialog, final Activity parent) {
        OAuthUserService userService = new OAuthUserService(activity);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            @Override
            public void onSuccess(UserDetailVo resultVo) {
                // A null profile on success gets the same alert as a failed request.
                if (resultVo != null) {
                    if ("pending".equals(resultVo.getStatus())) {
                        // redirect to verify mobile page
                        Intent intent = new Intent(activity, VerifyMobileActivity.class);
                        intent.putExtra("registerVo", resultVo.userDetailVoToRegisterVo());
                        // Unlike requiredVerifyMobile, this sends alreadySignIn=true rather than
                        // facebookSignIn.
                        intent.putExtra("alreadySignIn", true);
                        activity.startActivity(intent);
                    } else {
                        lyRouter router = new lyRouter(activity.getApplication());
                        router.routeByStatus(1);

                    }

                    // parent is finished after either destination is started, so it does not stay
                    // on the back stack.
                    parent.finish();
                } else {

                    // The dialog is not cancelable, so only OK closes it, and OK finishes parent
                    // before dismissing.
                    AlertDialog dialogMain = new AlertDialog.Builder(parent).setTitle(parent.getResources().getString(R.string.app_name)).setMessage(parent.getResources().getString(R.string.insert_failed)).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            parent.finish();
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create();
                    dialogMain.show();
                    // The platform dialog's title divider and title text are found by resource
                    // name and recolored with the app theme color. An id of 0 or an absent view is
                    // skipped by the null checks.
                    int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = dialogMain.findViewById(dividerId);
                    if (divider != null) {
                        divider.setBackgroundColor(activity.getResources().getColor(R.color.taksiapptheme_color));
                    }
                    int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                    TextView tv = (TextView) dialogMain.getWindow().getDecorView().findViewById(textViewId);
                    if (tv != null) {
                        tv.setTextColor(activity.getResources().getColor(R.color.taksiapptheme_color));
                    }
                }

            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                // Any status code or error body gives this same insert_failed alert, whose OK
                // finishes parent.
                AlertDialog dialogMain = new AlertDialog.Builder(parent).setTitle(parent.getResources().getString(R.string.app_name)).setMessage(parent.getResources().getString(R.string.insert_failed)).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        parent.finish();
                        dialog.dismiss();
                    }
                }).setCancelable(false).create();
                dialogMain.show();
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = dialogMain.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(activity.getResources().getColor(R.color.taksiapptheme_color));
                }
                int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                TextView tv = (TextView) dialogMain.getWindow().getDecorView().findViewById(textViewId);
                if (tv != null) {
                    tv.setTextColor(activity.getResources().getColor(R.color.taksiapptheme_color));
                }
            }
        });
        userService.viewProfile(showLoadingDialog);
    }

    public void cancelOrderByPartner() {
        // mark order as canceled by partner and clear driver info
        SharedPreferences settings = context.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // CANCEL_BY_PARTNER is set while the driver keys are cleared. Unlike terminateOrder,
        // SHOW_PAGE, SERVICE_TYPE and ORDER_ID are kept.
        editor.putBoolean(CommonConstants.CANCEL_BY_PARTNER, true);
        editor.remove(CommonConstants.DRIVER_NAME);
        editor.remove(CommonConstants.DRIVER_IMG_URL);
        editor.remove(CommonConstants.WAITING_ETD);
        editor.remove(CommonConstants.PARTNER_ARRIVED);
        editor.commit();

        //Routing page
        Bundle extra = new Bundle();
        extra.putBoolean("showCancelButton", true);
        lyRouter lyRouter = new lyRouter(context);
        // Routes to the order-confirm page with showCancelButton=true in the extras.
        lyRouter.routeByStatus(CommonConstants.PAGE_ORDER_CONFIRM, extra);
    }

    public void terminateOrder() {
        // Needs the activity field. It clears the page, service, order and driver keys but keeps
        // the access token, the device ID and CANCEL_BY_PARTNER.
        SharedPreferences settings = activity.getSharedPreferences(CommonConstants.PREF_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(CommonConstants.SHOW_PAGE);
        editor.remove(CommonConstants.SERVICE_TYPE);
        editor.remove(CommonConstants.ORDER_ID);
        editor.remove(CommonConstants.DRIVER_NAME);
        editor.remove(CommonConstants.DRIVER_IMG_URL);
        editor.remove(CommonConstants.WAITING_ETD);
        editor.remove(CommonConstants.PARTNER_ARRIVED);
        editor.commit();

        Intent intent = new Intent(activity.getApplication(), LandingActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing LandingActivity in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

    }


}
