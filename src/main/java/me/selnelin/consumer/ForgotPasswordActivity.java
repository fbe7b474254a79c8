/*
 * Asks the server to reset the password for an entered email address and reports the outcome in
 * dialogs. resetPassword is bound to a view click. It first registers a callback listener on a new
 * UserService, then checks the email field, and calls the service only for a well-formed address.
 * Local validation errors show a simple alert at the end of resetPassword. The server's answer
 * arrives later through onSuccess, which leads to the landing screen, or through onFailed, which
 * picks an error message from the status code and response body.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

public class ForgotPasswordActivity extends lyBaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        // Pairs the email input with its label through the base activity's helper; resetPassword
        // reads the same field id later.
        initTextField(R.id.txtForgotPasswordEmail, R.id.lblForgotPasswordEmail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void resetPassword(View view) {
        // Stays empty when the address is valid and the request is sent, so the final check shows
        // no local alert then; each validation failure fills it.
        String alertMsg = new String();
        UserService userService;

        userService = new UserService(this);
        // Replies come back through this listener rather than as a return value, and it is
        // attached before the request further down is made.
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {

            // region Class Constants

            private final int INVALID_INPUT = 422;

            private final int INSERT_FAILED = 500;

            // endregion

            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                AlertDialog dialogMain;
                int titleDividerId;
                TextView dialogAlertTitle;
                View titleDivider;
                int alertTitleId;

                // The dialog cannot be cancelled, so OK is the only way out: it dismisses the
                // dialog, opens the landing screen and finishes this activity so Back does not
                // return to the form.
                dialogMain = new AlertDialog.Builder(ForgotPasswordActivity.this).setTitle(getResources().getString(R.string.app_name))
                        .setMessage(getResources().getString(R.string.msg_reset_password)).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent landingIntent;

                                dialog.dismiss();

                                landingIntent = new Intent(getApplicationContext(), LandingActivity.class); // Landing Activity
                                startActivity(landingIntent);
                                finish();
                            }
                        }).setCancelable(false).create();

                dialogMain.show();

                //To alter the theme color of the dialog
                titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
                // The title divider and title are looked up by platform id name after show(), when
                // the dialog's views exist; either lookup may find nothing, so each is
                // null-checked before recolouring.
                titleDivider = dialogMain.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
                }

                alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                dialogAlertTitle = (TextView) dialogMain.getWindow().getDecorView().findViewById(alertTitleId);
                if (dialogAlertTitle != null) {
                    dialogAlertTitle.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                String alertMsg;
                String alertTitle;

                // A 500 status gets a fixed message; any other status falls through to reading the
                // error body.
                switch (statusCode) {
                    case INSERT_FAILED:
                        alertMsg = getResources().getString(R.string.insert_failed);
                        alertTitle = getResources().getString(R.string.app_name);
                        break;
                    default:
                        // A blank body or the marker string is treated as a connection problem and
                        // shows the offline title and text; otherwise TranslationHelper turns the
                        // body into the message.
                        if (StringHelper.isBlank(defaultErrorJson) || "**Exception**".equals(defaultErrorJson)) {
                            alertMsg = getResources().getString(R.string.alert_offline_text);
                            alertTitle = getResources().getString(R.string.alert_offline_title);
                        } else {
                            TranslationHelper translationHelper = new TranslationHelper(ForgotPasswordActivity.this);
                            alertTitle = getResources().getString(R.string.app_name);
                            alertMsg = translationHelper.getAlertMessage(defaultErrorJson);
                        }

                        break;
                }
                showAlert(ForgotPasswordActivity.this, alertTitle, alertMsg);
            }
        });

        // Null-checked because findViewById returns null when the current layout has no view with
        // this id.
        EditText userEmail = (EditText) this.findViewById(R.id.txtForgotPasswordEmail);
        if (userEmail != null && !userEmail.getText().toString().isEmpty()) { // Check that an email was entered
            if (!Patterns.EMAIL_ADDRESS.matcher(userEmail.getText().toString()).matches()) { // Get focus if Email is invalid format
                alertMsg = getResources().getString(R.string.invalid_email);
                editTextGetFocus(new int[]{R.id.txtForgotPasswordEmail}, true);
            } else
                userService.resetPassword(userEmail.getText().toString());
        } else {
            alertMsg = getResources().getString(R.string.alert_enter_email);
            editTextGetFocus(new int[]{R.id.txtForgotPasswordEmail}, true); // Get focus if no entries in Email
        }

        // Only validation failures reach this alert; server errors are shown from onFailed
        // instead.
        if (alertMsg != null && !alertMsg.isEmpty())
            showAlert(this, alertMsg);
    }
}
