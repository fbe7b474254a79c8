/*
 * Profile form used after a Facebook login to confirm the user's details before signing in, built
 * on ProfileActivity's hooks. loadDetails fills the four fields from a RegisterVo in the intent.
 * sendSaveRequest adds the current Facebook access token to the details and calls
 * UserService.facebookSignIn. A successful sign-in makes a SignInHelper with the returned access
 * token and moves on to mobile verification, while a failure shows an alert and focuses the email
 * field. Both the up button and back log out of the Facebook SDK before the inherited handling
 * runs.
 */
package me.selnelin.consumer;

import android.view.MenuItem;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.RegisterVo;
import me.selnelin.consumer.vo.UserDetailVo;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequestInfoActivity extends ProfileActivity {

    @Override
    protected void loadDetails() {
        // Enables the up arrow, which onOptionsItemSelected handles with a Facebook logout.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The intent must carry "registerVo"; each of its getters goes straight into the matching
        // field.
        RegisterVo registerVo = getIntent().getParcelableExtra("registerVo");

        EditText firstName = (EditText) findViewById(R.id.txtUserDetailFirstName);
        EditText lastName = (EditText) findViewById(R.id.txtUserDetailLastName);
        EditText mobile = (EditText) findViewById(R.id.txtUserDetailMobile);
        EditText email = (EditText) findViewById(R.id.txtUserDetailEmail);

        firstName.setText(registerVo.getFirstName());
        lastName.setText(registerVo.getLastName());
        mobile.setText(registerVo.getMobile());
        email.setText(registerVo.getEmail());
    }

    @Override
    protected void sendSaveRequest(UserDetailVo userDetailVo) {
        // Needs an active Facebook login, because getCurrentAccessToken returns null when no user
        // is logged in.
        userDetailVo.setFacebookAccessToken(AccessToken.getCurrentAccessToken().getToken());

        UserService userService = new UserService(this);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            private final int INVALID_INPUT = 422;
            private final int SELECT_FAILED = 500;
            private final int FACEBOOK_INVALID = 400;

            public void onSuccess(UserDetailVo userDetailVo) {
                SignInHelper signInHelper = new SignInHelper(FacebookRequestInfoActivity.this, userDetailVo.getAccessToken(), true);
                signInHelper.requiredVerifyMobile();
            }

            public void onFailed(int statusCode, String defaultErrorJson) {
                String errorMsg = "";
                String title ="";
                switch (statusCode) {
                    // Status 400 and 500 both show the insert-failed message, 422 shows the
                    // invalid email or mobile message, and any other code goes to the default
                    // branch.
                    case FACEBOOK_INVALID:
                        errorMsg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    case SELECT_FAILED:
                        errorMsg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    case INVALID_INPUT:
                        errorMsg = getResources().getString(R.string.invalid_email_mobile);
                        title = getResources().getString(R.string.invalid_input);
                        break;
                    default:
                        if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            try {
                                // The body is parsed as JSON and optString returns "" when
                                // "error_description" is missing. Malformed JSON prints the stack
                                // trace and leaves both strings empty.
                                JSONObject jsonObject = new JSONObject(defaultErrorJson);
                                errorMsg = jsonObject.optString("error_description");
                                title = errorMsg;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            errorMsg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }
                showAlert(FacebookRequestInfoActivity.this, title, errorMsg);
                // Focus moves to the email field after every failure, whatever the status code.
                EditText txtEmail = (EditText) findViewById(R.id.txtUserDetailEmail);
                txtEmail.requestFocus();
            }
        });

        userService.facebookSignIn(userDetailVo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // After the logout the call still falls through to the superclass, so the inherited up
            // handling runs as well.
            logoutFacebook();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        logoutFacebook();
        // Logs out first, so the Facebook session ends before the inherited back handling runs.
        super.onBackPressed();
    }

    // For log out user from Facebook
    private void logoutFacebook(){
        // The SDK is initialised with the application context before LoginManager is used, since
        // LoginManager depends on an initialised SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();
    }
}
