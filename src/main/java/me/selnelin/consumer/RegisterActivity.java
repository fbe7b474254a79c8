/*
 * Collects sign-up details, sends the user on to payment, and can register and sign in. onCreate
 * hosts a UserDetailFragment, either new or restored, alongside two password fields.
 * showPaymentPage is a click handler: it copies the fragment's details and the password into the
 * registerVo field, validates them and starts PaymentActivity with that object. onRegister sends
 * the same registerVo to UserService.register; on success, signInImmediately signs in with its
 * email and password and hands the access token to SignInHelper. registerVo therefore has to be
 * filled by showPaymentPage before onRegister runs.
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

import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.RegisterVo;
import me.selnelin.consumer.vo.UserDetailVo;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends lyBaseActionBarActivity {
    /**
     * showPaymentPage reads the form through this fragment, so onCreate assigns it in both the
     * fresh and the restored branch.
     */
    private UserDetailFragment userDetailFragment;
    /**
     * Shared by validation, registration and the follow-up sign-in; it holds the plain password
     * typed into the form.
     */
    private RegisterVo registerVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        if (savedInstanceState == null) {
            userDetailFragment = new UserDetailFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_reg_content, userDetailFragment);
            fragmentTransaction.commit();
        } else {
            // On re-creation the fragment is found again by its container id rather than adding a
            // second copy, so this field points at the fragment being shown.
            userDetailFragment = (UserDetailFragment) getFragmentManager().findFragmentById(R.id.id_reg_content);
        }

        //init password display attr
        initTextField(R.id.txtRegPassword,R.id.lblRegPassword);
        // Each password field is paired with its label id.
        initTextField(R.id.txtRegConfirmPassword,R.id.lblRegConfirmPassword);

        //setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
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

        // Unlike the profile screen, home/up is not handled here and falls through to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form and opens PaymentActivity with registerVo only if every check passes. The
     * checks run in order and only the first failure is reported and focused.
     */
    public void showPaymentPage(View view){
        //get user detail from the fragment
        registerVo  = userDetailFragment.getUserDetail();

        // The password is read from the activity's own field and added to the object built by the
        // fragment.
        EditText txtPassword = (EditText)findViewById(R.id.txtRegPassword);
        registerVo.setPassword(txtPassword.getText().toString());

        EditText txtRegConfirmPassword = (EditText)findViewById(R.id.txtRegConfirmPassword);

        String errorMsg = "";

        // The confirm field is checked separately because it is not part of registerVo; a null
        // Editable counts as missing.
        if(    StringHelper.isBlank(registerVo.getFirstName())
            || StringHelper.isBlank(registerVo.getLastName())
            || StringHelper.isBlank(registerVo.getEmail())
            || StringHelper.isBlank(registerVo.getMobile())
            || StringHelper.isBlank(registerVo.getPassword())
            || (txtRegConfirmPassword.getText() == null || StringHelper.isBlank(txtRegConfirmPassword.getText().toString()))
            ){

            errorMsg = getResources().getString(R.string.all_fields_are_required);
            editTextGetFocus(new int[]{R.id.txtUserDetailFirstName,R.id.txtUserDetailLastName,R.id.txtUserDetailEmail,R.id.txtUserDetailMobile, R.id.txtRegPassword, R.id.txtRegConfirmPassword},false, Integer.valueOf(R.id.registerScrollView));
        }else if((registerVo != null && !StringHelper.isBlank(registerVo.getEmail()) && !Patterns.EMAIL_ADDRESS.matcher(registerVo.getEmail()).matches())
                ){//validate email
            errorMsg = getResources().getString(R.string.invalid_email);
            editTextGetFocus(new int[]{R.id.txtUserDetailEmail}, true, Integer.valueOf(R.id.registerScrollView));
        }else if(txtRegConfirmPassword.getText() == null || !registerVo.getPassword().equals(txtRegConfirmPassword.getText().toString())){
            errorMsg = getResources().getString(R.string.confirm_password_not_match);
            editTextGetFocus(new int[]{R.id.txtRegConfirmPassword}, true, Integer.valueOf(R.id.registerScrollView));
        }else if(txtPassword.getText().length() < 6 ){
            errorMsg = getResources().getString(R.string.alert_short_password);
            editTextGetFocus(new int[]{R.id.txtRegPassword}, true, Integer.valueOf(R.id.registerScrollView));
        }

        if(!StringHelper.isBlank(errorMsg)){
            showAlert(this,
                    getResources().getString(R.string.invalid_input),
                    errorMsg);
        }else {
            // The validated registerVo travels under the LandingActivity.REGISTER_VO key; nothing
            // has been registered at this point.
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra(LandingActivity.REGISTER_VO, registerVo);
            startActivity(intent);
        }
    }

    /**
     * Reads the registerVo field, so it only works after showPaymentPage has filled it; the
     * service result leads either to an automatic sign-in or to an alert.
     */
    public void onRegister(){
        UserService userService = new UserService(this);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            private final int INSERT_FAILED = 500;

            @Override
            public void onSuccess(UserDetailVo callBackVo) {

                // Sign-in uses the email and password held in registerVo, not values from
                // callBackVo.
                RegisterActivity.this.signInImmediately(registerVo.getEmail(), registerVo.getPassword());
            }

            @Override
            public void onFailed(int errStatus, String errData) {
                String alertMsg = "";
                String alertTitle = "";
                switch (errStatus){
                    case INSERT_FAILED :
                        alertMsg = getResources().getString(R.string.insert_failed);
                        alertTitle = getResources().getString(R.string.app_name);
                        break;
                    default:
                        // A blank errData or the "**Exception**" marker is shown as the offline
                        // alert, and any other text is mapped by TranslationHelper.
                        if(StringHelper.isBlank(errData) || "**Exception**".equals(errData)) {
                            alertMsg = getResources().getString(R.string.alert_offline_text);
                            alertTitle = getResources().getString(R.string.alert_offline_title);
                        }else{
                            TranslationHelper tHelper = new TranslationHelper(RegisterActivity.this);
                            alertTitle = getResources().getString(R.string.app_name);
                            alertMsg = tHelper.getAlertMessage(errData);
                        }
                }
                showAlert(RegisterActivity.this,alertTitle, alertMsg);
            }
        });
        userService.register(registerVo);

    }

    private void signInImmediately(String email, String password){
        final UserService userService = new UserService(this);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {

            private final int INVALID_INPUT = 401;
            private final int INSERT_FAILED = 500;

            @Override
            public void onSuccess(UserDetailVo callBackVo) {
                // A null result is ignored and no alert is shown. Otherwise, the returned access
                // token is passed to SignInHelper, and requiredVerifyMobile is then called on it.
                if(callBackVo != null) {
                    SignInHelper signInHelper = new SignInHelper(RegisterActivity.this
                            , callBackVo.getAccessToken(), false);

                    signInHelper.requiredVerifyMobile();
                }
            }

            @Override
            public void onFailed(int errStatus, String errData) {
                String alertMsg = "";
                String alertTitle = "";
                // 401 maps to a login failure and 500 to insert_failed; other statuses fall
                // through to the offline check or to parsing errData as JSON.
                switch (errStatus){
                    case INVALID_INPUT :
                        alertMsg = getResources().getString(R.string.alert_login_fail);
                        alertTitle = getResources().getString(R.string.invalid_input);
                        break;
                    case INSERT_FAILED :
                        alertMsg = getResources().getString(R.string.insert_failed);
                        alertTitle = getResources().getString(R.string.app_name);
                        break;
                    default:
                        if(StringHelper.isBlank(errData) || "**Exception**".equals(errData)) {
                            alertMsg = getResources().getString(R.string.alert_offline_text);
                            alertTitle = getResources().getString(R.string.alert_offline_title);
                        }else{
                            try{
                                JSONObject defaultErrorJsonObj = new JSONObject(errData);
                                // The same error_description fills both the title and the message;
                                // if errData is not valid JSON, both stay empty strings.
                                alertMsg = defaultErrorJsonObj.optString("error_description");
                                alertTitle = defaultErrorJsonObj.optString("error_description");
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                }
                showAlert(RegisterActivity.this,alertTitle, alertMsg);
            }
        });
        userService.signIn(email,password);
    }
}
