/*
 * Shows and edits the signed-in user's profile. onCreate adds a UserDetailFragment whose created
 * callback runs loadDetails. loadDetails asks OAuthUserService.viewProfile for the user, then
 * fills the name, mobile and email fields and the country code of a fragment tagged
 * "mobileFragment". onSave is a click handler taking a View: it reads the same fields back,
 * validates them and hands a new UserDetailVo to sendSaveRequest, which calls changeProfile. Each
 * service call reports through a listener set just before the request, and its result either
 * raises an alert or moves to another screen.
 */
package me.selnelin.consumer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OAuthUserService;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends lyBaseActionBarActivity {
    /**
     * Assigned only when the activity starts without saved state; after re-creation from a bundle
     * this field stays null.
     */
    private UserDetailFragment userDetailFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The fragment and its created listener are set up only on a fresh start; on re-creation
        // the framework restores the fragment, and loadDetails is not triggered from this method.
        if (savedInstanceState == null) {
            userDetailFragment = new UserDetailFragment();
            userDetailFragment.setUserDetailFragmentCreatedListener(new UserDetailFragment.UserDetailFragmentCreatedListener() {
                @Override
                public void callback() {
                    // Loading waits until the fragment reports it was created, so the profile
                    // request starts only after the fragment exists.
                    loadDetails();
                }
            });
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_profile_content, userDetailFragment);
            fragmentTransaction.commit();
        }
        //setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    protected void loadDetails(){
        // The listener is set before viewProfile runs so the service has somewhere to deliver the
        // result.
        final OAuthUserService oAuthUserService = new OAuthUserService(this);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            @Override
            public void onSuccess(UserDetailVo userDetailVo) {

                EditText txtFirstName   = (EditText)findViewById(R.id.txtUserDetailFirstName);
                EditText txtLastName    = (EditText)findViewById(R.id.txtUserDetailLastName);
                EditText txtMobile      = (EditText)findViewById(R.id.txtUserDetailMobile);
                EditText txtEmail       = (EditText)findViewById(R.id.txtUserDetailEmail);

                // The mobile fragment is looked up by tag and may be absent, so the country code
                // is pushed only when both it and the returned profile exist.
                MoblieDetailFragment mobileDetailFragment = (MoblieDetailFragment) getFragmentManager().findFragmentByTag("mobileFragment");
                if(mobileDetailFragment != null && userDetailVo != null){
                    mobileDetailFragment.setCountryCode(userDetailVo.getCountryCode());
                }
                //set Data
                if(userDetailVo != null){
                    txtFirstName.setText(userDetailVo.getFirstName());
                    txtLastName.setText(userDetailVo.getLastName());
                    txtMobile.setText(userDetailVo.getMobile());
                    txtEmail.setText(userDetailVo.getEmail());
                }
            }

            @Override
            public void onFailed(int errStatus, String errData) {
                // errData is parsed as JSON to pull out error_description; if parsing fails, the
                // stack trace is printed and the description stays null.
                JSONObject defaultErrorJsonObj = null;
                String jsonErrorDescription = null;
                try{
                    defaultErrorJsonObj = new JSONObject(errData);
                    jsonErrorDescription = defaultErrorJsonObj.optString("error_description");
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                // Message choice: status 0 shows error_description when it is not blank, otherwise
                // server_unavailable; any other status shows select_failed whatever errData holds.
                // For example, status 0 with {"error_description":"Token expired"} shows "Token
                // expired", while status 404 shows select_failed.
                showAlert(
                        ProfileActivity.this,
                        (errStatus == 0) ? (StringHelper.isBlank(jsonErrorDescription))? getResources().getString(R.string.server_unavailable) : jsonErrorDescription : getResources().getString(R.string.select_failed));
            }
        });
        oAuthUserService.viewProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings item is consumed with no action, and home/up is handled here by calling
        // onBackPressed.
        if (id == R.id.action_settings) {
            return true;
        }else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSave(View view){
        EditText txtFirstName   = (EditText)findViewById(R.id.txtUserDetailFirstName);
        EditText txtLastName    = (EditText)findViewById(R.id.txtUserDetailLastName);
        EditText txtMobile      = (EditText)findViewById(R.id.txtUserDetailMobile);
        EditText txtEmail       = (EditText)findViewById(R.id.txtUserDetailEmail);
        EditText txtCountryCode = (EditText)findViewById(R.id.txtUserDetailCountryCode);

        UserDetailVo userDetailVo         = new UserDetailVo();

        userDetailVo.setFirstName(txtFirstName.getText().toString());
        userDetailVo.setLastName(txtLastName.getText().toString());
        userDetailVo.setMobile(txtMobile.getText().toString());
        userDetailVo.setEmail(txtEmail.getText().toString());
        // The country code is copied into the value object but is not among the required fields
        // checked below.
        userDetailVo.setCountryCode(txtCountryCode.getText().toString());

        String errorMsg = "";

        // Checks run in order and produce one message at most, so any blank required field wins
        // over an invalid email. For example, first name "Ann", last name "Lee", mobile "0123" and
        // email "ann@" pass the blank check, then fail the email pattern, and only the email field
        // is focused.
        if(    StringHelper.isBlank(userDetailVo.getFirstName())
            || StringHelper.isBlank(userDetailVo.getLastName())
            || StringHelper.isBlank(userDetailVo.getEmail())
            || StringHelper.isBlank(userDetailVo.getMobile())){
            errorMsg = getResources().getString(R.string.all_fields_are_required);
            editTextGetFocus(new int[]{R.id.txtUserDetailFirstName,R.id.txtUserDetailLastName,R.id.txtUserDetailEmail,R.id.txtUserDetailMobile, R.id.txtRegPassword},false);
        }else if((userDetailVo != null && !StringHelper.isBlank(userDetailVo.getEmail()) && !Patterns.EMAIL_ADDRESS.matcher(userDetailVo.getEmail()).matches())
                ){//validate email
            errorMsg = getResources().getString(R.string.invalid_email);
            editTextGetFocus(new int[]{R.id.txtUserDetailEmail}, true);
        }

        // An empty errorMsg means every check passed, and that is the only path that sends the
        // save request.
        if(!StringHelper.isBlank(errorMsg)){
            showAlert(this,getResources().getString(R.string.invalid_input),errorMsg);
        }else {
            sendSaveRequest(userDetailVo);
        }
    }

    protected void sendSaveRequest(final UserDetailVo userDetailVo){
        OAuthUserService oAuthUserService = new OAuthUserService(this);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            private final int INVALID_INPUT = 422;
            private final int INSERT_FAILED = 500;


            @Override
            public void onSuccess(UserDetailVo callBackVo) {
                // Comparing against the literal first keeps a null status from throwing. A pending
                // status opens VerifyMobileActivity with the values the user submitted (not the
                // callback's), converted to a register object and flagged as already signed in;
                // this activity stays open. Any other status closes the profile screen.
                if("pending".equals(callBackVo.getStatus())) {
                    Intent verifyMobileIntent = new Intent(ProfileActivity.this, VerifyMobileActivity.class);
                    verifyMobileIntent.putExtra("registerVo", userDetailVo.userDetailVoToRegisterVo());
                    verifyMobileIntent.putExtra("alreadySignIn",true);
                    startActivity(verifyMobileIntent);
                }else {
                    ProfileActivity.this.finish();
                }
            }

            @Override
            public void onFailed(int errStatus, String errData) {

                String alertMsg = "";
                String alertTitle = "";
                // Status 500 gets insert_failed. Otherwise, a blank errData or the "**Exception**"
                // marker is shown as the offline alert, and any other text is turned into a
                // message by TranslationHelper.
                switch (errStatus) {
                    case INSERT_FAILED:
                        alertMsg = getResources().getString(R.string.insert_failed);
                        alertTitle = getResources().getString(R.string.app_name);
                        break;
                    default:
                        if(StringHelper.isBlank(errData) || "**Exception**".equals(errData)) {
                            alertMsg = getResources().getString(R.string.alert_offline_text);
                            alertTitle = getResources().getString(R.string.alert_offline_title);
                        }else{
                            TranslationHelper tHelper = new TranslationHelper(ProfileActivity.this);
                            alertTitle = getResources().getString(R.string.app_name);
                            alertMsg = tHelper.getAlertMessage(errData);
                        }
                }
                showAlert(ProfileActivity.this, alertTitle, alertMsg);
            }
        });
        oAuthUserService.changeProfile(userDetailVo);
    }
}
