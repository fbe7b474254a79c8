/*
 * The app's entry screen. On creation it starts the Facebook SDK and Google Analytics, then takes
 * one of three paths: it routes away at once through lyRouter (for a launch URI or a stored page
 * other than landing), resumes a saved sign-in through SignInHelper, or shows the landing layout.
 * A Facebook login runs a Graph "me" request, packs the profile into a UserDetailVo and hands it
 * to UserService.facebookSignIn. Failures become alerts, except status 400, which opens
 * FacebookRequestInfoActivity with the collected data. State is shared through the "user
 * information preference" file, and callbackManager must be created by facebookLoginCreate before
 * onActivityResult can forward results to it.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.library.lyRouter;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends lyBaseActionBarActivity {

    /**
     * Request code sent by showSignInPage and matched in onActivityResult. It is static but not
     * final, so the two stay in step only while nothing reassigns it.
     */
    public static int FUNCTION_SIGN_IN = 1;
    public static final String REGISTER_VO = "registerVo";
    /**
     * Static analytics objects are reassigned on every onCreate, so the most recently created
     * landing screen's tracker is the one other code sees.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    CallbackManager callbackManager;
    LoginButton loginButton;

    /**
     * The SDK is initialised before super.onCreate and setContentView, so it is ready before the
     * layout holding the Facebook LoginButton is inflated.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Facebook token create
        FacebookSdk.sdkInitialize(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Initialize GA
        analytics = GoogleAnalytics.getInstance(this.getApplication());
        // The dispatch period is in seconds, so stored hits are sent in batches every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        tracker = analytics.newTracker(getResources().getString(R.string.analytic_tracker_id));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        // Auto activity tracking sends screen views without explicit calls from each activity.
        tracker.enableAutoActivityTracking(true);

        setContentView(R.layout.activity_landing);
        Resources res = getResources();
        AssetManager assetManager = res.getAssets();
        // Preference file and key names must match those used by the sign-in code that writes
        // them; a missing "already sign in" key reads as false.
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        boolean alreadySignIn = settings.getBoolean("already sign in", false);
        InputStream inputStream;

        // An IOException is swallowed, so a missing or unreadable asset does not stop startup.
        try {
            inputStream = assetManager.open("serverconfig.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
        }
        Intent intent = getIntent();
        intent.getAction();
        Uri uri = intent.getData();

        // Data on the launch intent sends the user straight to route status 7 and finishes; the
        // Facebook button is not set up on this path.
        if (uri != null) {
            lyRouter router = new lyRouter(getApplication());
            router.routeByStatus(7);
            finish();
        } else {
            // The default is PAGE_LANDING, so when no page has been stored the code falls through
            // to the sign-in check below.
            int nextPage = settings.getInt("show page", CommonConstants.PAGE_LANDING);
            if (nextPage != CommonConstants.PAGE_LANDING) {
                lyRouter router = new lyRouter(getApplication());
                router.routeByStatus(nextPage);
                finish();
            } else {
                // When a sign-in was saved, the landing layout is not made visible here and
                // SignInHelper decides where to go.
                if (alreadySignIn == true) {
                    SignInHelper signInHelper = new SignInHelper(this);
                    signInHelper.checkUserStatus(true, this);
                } else {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    // Logging out clears any leftover Facebook session, so the button starts from
                    // a logged-out state for a user not signed in to the app.
                    LoginManager.getInstance().logOut();
                    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.landingMainLayout);
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }

            // Runs on both non-URI branches, including after finish() has been requested by the
            // router branch.
            facebookLoginCreate();
        }
    }

    private void facebookLoginCreate() {
        loginButton = (LoginButton) findViewById(R.id.btnFacebook);
        loginButton.setReadPermissions("email", "user_friends");

        // The manager only receives login results if onActivityResult forwards them, which it does
        // for every request code.
        callbackManager = CallbackManager.Factory.create();

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The callback fires after executeAsync completes; the request runs with the token
                // from the successful login.
                GraphRequest req = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me, GraphResponse response) {
                                // A failed request, e.g. with no connection, gives no object.
                                if (me == null) {
                                    showAlert(LandingActivity.this, getResources().getString(R.string.alert_offline_title),
                                            getResources().getString(R.string.alert_offline_text));
                                    return;
                                }
                                UserDetailVo userDetailVo = new UserDetailVo();
                                // optString falls back to an empty string instead of throwing when
                                // a field is absent from the response.
                                userDetailVo.setFirstName(me.optString("first_name"));
                                userDetailVo.setLastName(me.optString("last_name"));
                                userDetailVo.setEmail(me.optString("email"));
                                userDetailVo.setFacebookAccessToken(response.getRequest().getAccessToken().getToken());

                                facebookSignIn(userDetailVo);
                            }
                        });

                Bundle param = new Bundle();
                // The "fields" parameter limits which profile fields the Graph API returns.
                param.putString("fields", "id,name,email,gender,birthday,age_range,hometown");
                req.setParameters(param);
                req.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("sidan", "1");
            }

            @Override
            public void onError(FacebookException e) {
                Log.v("abc", e.getMessage());
            }
        });

        loginButton.setBackgroundResource(R.drawable.ojek_default_button);
        loginButton.requestFocus();
    }

    /**
     * Copied to a final local so the anonymous listener can reach it in the 400 branch.
     */
    private void facebookSignIn(UserDetailVo facebookUserDetailVo) {
        UserService userService = new UserService(this);

        final UserDetailVo userDetailVo = facebookUserDetailVo;

        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // Status codes the sign-in service may report; any other code goes to the default
            // branch.
            private final int INVALID_INPUT = 422;
            private final int SELECT_FAILED = 500;
            private final int FACEBOOK_INVALID = 400;

            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                SignInHelper signInHelper = new SignInHelper(LandingActivity.this, userDetailVo.getAccessToken(), true);
                signInHelper.requiredVerifyMobile();
            }

            @Override
            public void onFailed(int statusCode, String errorMessage) {
                // Title stays null for 422 and for a parsed JSON error, so the alert is shown
                // without the app-name title.
                String title = null;
                String msg = "";
                switch(statusCode) {
                    case INVALID_INPUT:
                        msg = getResources().getString(R.string.invalid_input);
                        break;
                    case SELECT_FAILED:
                        title = getResources().getString(R.string.app_name);
                        msg = getResources().getString(R.string.insert_failed);
                        break;
                    // Returns early so no alert appears; the user instead continues on the info
                    // page with a RegisterVo built from the Facebook data.
                    case FACEBOOK_INVALID:
                        // Facebook login failed, go to facebook checking info page
                        Intent intent = new Intent(getApplication(), FacebookRequestInfoActivity.class);
                        intent.putExtra(REGISTER_VO, userDetailVo.userDetailVoToRegisterVo());
                        startActivity(intent);
                        return;
                    default:
                        // A non-blank message other than the "**Exception**" marker is read as
                        // JSON. For example, {"error_description":"Bad token"} shows "Bad token".
                        // Text that is not JSON leaves msg as "", and blank text or the marker
                        // shows the offline alert.
                        if (!StringHelper.isBlank(errorMessage) && !"**Exception**".equals(errorMessage)) {
                            JSONObject errorJson;
                            try {
                                errorJson = new JSONObject(errorMessage);
                                msg = errorJson.optString("error_description");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                }

                showAlert(LandingActivity.this, title, msg);
            }
        });
        userService.facebookSignIn(facebookUserDetailVo);
    }


    /**
     * Both preference keys receive the same flag, so a non-Facebook call records the user as not
     * signed in.
     */
    private void commonSignIn(boolean isFacebook) {
        // Write down sign-in state in to SharedPreferences
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("already sign in", isFacebook);
        editor.putBoolean("facebook login", isFacebook);
        // commit writes synchronously, so the flags are stored before the router reads state and
        // navigates.
        editor.commit();

        Intent i = getIntent();
        setResult(RESULT_OK, i);
        lyRouter router = new lyRouter(getApplication());
        // Route status 1 is requested after RESULT_OK is set on this activity.
        router.routeByStatus(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The "fromLanding" extra tells SignInActivity where it was opened from; a RESULT_OK reply
     * makes onActivityResult close this screen.
     */
    public void showSignInPage(View view) {
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("fromLanding", true);
        startActivityForResult(intent, FUNCTION_SIGN_IN);
    }

    public void showRegisterPage(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Sends a cash-trip request; on success the returned access token is saved before
     * SignInHelper.commonSignIn(false) continues the flow, and a null result does nothing.
     */
    public void showPickServicePage(View view) {
        UserService userService = new UserService(this);

        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // This listener treats 401 as invalid input, unlike the Facebook listener, which uses
            // 422.
            private final int INVALID_INPUT = 401;
            private final int INSERT_FAILED =500;

            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                if(userDetailVo != null) {
                    // Write down access token in to SharedPreferences
                    SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("access token", userDetailVo.getAccessToken());
                    editor.commit();

                    SignInHelper signInHelper = new SignInHelper(LandingActivity.this, false);
                    signInHelper.commonSignIn(false);

                }
            }
            @Override
            public void onFailed(int statusCode, String errorMessage) {
                String title = "";
                String msg = "";
                switch(statusCode) {
                    case INVALID_INPUT:
                        msg = getResources().getString(R.string.alert_login_fail);
                        title = getResources().getString(R.string.invalid_input);
                        break;
                    case INSERT_FAILED:
                        msg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    default:
                        if(!StringHelper.isBlank(errorMessage) && !"**Exception**".equals(errorMessage)) {
                            JSONObject errJson;
                            try {
                                errJson = new JSONObject(errorMessage);
                                msg = errJson.optString("error_description");
                                // Both title and message take the error_description text, so the
                                // alert repeats it.
                                title = errJson.optString("error_description");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                }
               showAlert(LandingActivity.this, title, msg);
            }
        });
        userService.cashTrip();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Closes the landing screen once sign-in succeeds, then still passes every result to the
        // Facebook manager, because the LoginButton also returns through here.
        if(requestCode == FUNCTION_SIGN_IN) {
            if(resultCode == RESULT_OK) {
                finish();
            }
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called directly with false on every resume, in addition to the system's own focus
        // callbacks.
        onWindowFocusChanged(false);
        // activateApp and deactivateApp are paired in onResume and onPause so Facebook app events
        // can track time spent in the app.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so the
        // app is not closed from this screen.
        moveTaskToBack(true);
    }
}
