/*
 * Checks the typed email and password locally, then sends them through UserService and acts on its
 * callback. On success it hands the access token to SignInHelper, returns RESULT_OK and sets
 * signedIn, which onStop reads to close the screen. On failure it picks an alert title and message
 * from the status code or the error body. Back closes the screen; when the screen was not opened
 * from the landing screen, LandingActivity is brought up first.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen with email and password. A successful sign-in goes on through SignInHelper, and
 * this screen closes once the next screen has opened.
 */
public class SignInActivity extends lyBaseActionBarActivity {
    /**
     * Set only after a successful sign-in with a non-null user, and read in onStop.
     */
    private boolean signedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        initTextField(R.id.txtSignInEmail, R.id.lblSignInEmail);
        initTextField(R.id.txtSignInPassword, R.id.lblSignInPassword);
    }

    public void signIn(View view) {
        EditText txtEmail = (EditText) findViewById(R.id.txtSignInEmail);
        EditText txtPassword = (EditText) findViewById(R.id.txtSignInPassword);
        // The email is trimmed but the password is kept as typed, so spaces in it count.
        String email = txtEmail.getText().toString().trim();
        String password = txtPassword.getText().toString();

        String errorMsg = "";
        // Blank fields are checked before the format, so an empty email gets the required-fields
        // message rather than the invalid-email one.
        if (StringHelper.isBlank(email) || StringHelper.isBlank(password)) {
            errorMsg = getResources().getString(R.string.all_fields_are_required);
            editTextGetFocus(new int[]{R.id.txtSignInEmail, R.id.txtSignInPassword}, false);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMsg = getResources().getString(R.string.invalid_email);
            editTextGetFocus(new int[]{R.id.txtSignInEmail}, true);
        }

        // An empty errorMsg means both checks passed.
        if (!StringHelper.isBlank(errorMsg)) {
            showAlert(this, getResources().getString(R.string.invalid_input), errorMsg);
        } else {
            signInWithEmail(email, password);
        }
    }

    private void signInWithEmail(String email, String password) {
        UserService userService = new UserService(this);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // Status codes mapped to fixed messages. Any other code falls to the default branch.
            private final int INVALID_INPUT = 401;
            private final int INSERT_FAILED = 500;

            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                // A null user leaves signedIn false and the result unset, so the screen simply
                // stays open.
                if (userDetailVo != null) {
                    SignInHelper signInHelper = new SignInHelper(SignInActivity.this, userDetailVo.getAccessToken(), false);
                    signInHelper.requiredVerifyMobile();

                    // Returns the original intent with RESULT_OK to a caller that started this
                    // screen for a result.
                    setResult(RESULT_OK, getIntent());
                    signedIn = true;
                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                String msg = "";
                String title = "";

                switch (statusCode) {
                    case INVALID_INPUT:
                        msg = getResources().getString(R.string.alert_login_fail);
                        title = getResources().getString(R.string.invalid_input);
                        break;
                    case INSERT_FAILED:
                        msg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    default:
                        // A readable error body supplies error_description as the message. A blank
                        // body or the "**Exception**" marker is shown as being offline.
                        if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            try {
                                JSONObject json = new JSONObject(defaultErrorJson);
                                msg = json.optString("error_description");
                                title = getResources().getString(R.string.app_name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }

                showAlert(SignInActivity.this, title, msg);
            }
        });
        userService.signIn(email, password);
    }

    public void showForgotPasswordPage(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // SignInHelper opens the next screen from this one and may still show alerts here, so the
        // screen closes only once it is no longer in front.
        if (signedIn)
            finish();
    }

    @Override
    public void onBackPressed() {
        // Opened from the drawer, nothing waits below this screen, so Back leads to the landing
        // screen.
        if (!getIntent().getBooleanExtra("fromLanding", false)) {
            Intent intent = new Intent(this, LandingActivity.class);
            // CLEAR_TOP reuses a LandingActivity already in the task and removes the screens above
            // it. The super call then finishes this screen on either path.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}
