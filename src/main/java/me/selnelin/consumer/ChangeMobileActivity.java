/*
 * Lets the user enter a new mobile number and country code, saves them to the profile through the
 * OAuth user service, and returns the new values to the caller. onCreate reads a RegisterVo from
 * the launching intent and adds or re-finds the mobile detail fragment. onChange reads the
 * fragment's values and checks that the number is not blank. It then builds a UserDetailVo from
 * the stored names and email plus the new mobile and passes it to sendSaveRequest, whose listener
 * either finishes with RESULT_OK or shows an alert.
 */
package me.selnelin.consumer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OAuthUserService;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.RegisterVo;
import me.selnelin.consumer.vo.UserDetailVo;

public class ChangeMobileActivity extends lyBaseActionBarActivity {

    /**
     * Holds the mobile and country code inputs; set in onCreate and read by onChange.
     */
    private MoblieDetailFragment moblieDetailFragment;
    /**
     * Supplies first name, last name and email, which onChange copies unchanged into the save
     * request, so the launching intent must carry it under "registerVo".
     */
    private RegisterVo registerVo;
    /**
     * Index 0 is the mobile number and index 1 the country code. It is kept as a field so the
     * success callback returns exactly the values that were sent.
     */
    private String[] mobileDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);

        registerVo = getIntent().getParcelableExtra("registerVo");

        // On first creation a new fragment is added. After a recreation such as a rotation the
        // framework has restored it, so it is looked up by container id instead of adding a second
        // copy.
        if (savedInstanceState == null) {
            moblieDetailFragment = new MoblieDetailFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_change_mobile_content, moblieDetailFragment);
            fragmentTransaction.commit();
        } else {
            moblieDetailFragment = (MoblieDetailFragment) getFragmentManager().findFragmentById(R.id.id_change_mobile_content);
        }
    }

    public void onChange(View view) {
        mobileDetails = moblieDetailFragment.getMobileDetails();

        String errorMsg = "";
        // A null array and a blank number are both treated as a missing mobile.
        if(mobileDetails == null || StringHelper.isBlank(mobileDetails[0])) {
            errorMsg = getResources().getString(R.string.alert_enter_mobile);
            editTextGetFocus(new int[]{R.id.txtUserDetailMobile}, true);
        }
        // errorMsg is non-blank only when the check above failed, so this return keeps the request
        // from being sent.
        if (!StringHelper.isBlank(errorMsg)) {
            showAlert(this, getResources().getString(R.string.invalid_input), errorMsg);
            return;
        }

        UserDetailVo userDetailVo = new UserDetailVo();
        userDetailVo.setFirstName(registerVo.getFirstName());
        userDetailVo.setLastName(registerVo.getLastName());
        userDetailVo.setMobile(mobileDetails[0]);
        userDetailVo.setEmail(registerVo.getEmail());
        // The country code is taken from index 1 with no blank check, unlike the mobile.
        userDetailVo.setCountryCode(mobileDetails[1]);

        sendSaveRequest(userDetailVo);
    }

    protected void sendSaveRequest(UserDetailVo userDetailVo) {
        OAuthUserService oAuthUserService = new OAuthUserService(this);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // Status 500 maps to the insert-failed message; any other code goes to the default
            // branch.
            private final int INSERT_FAILED = 500;

            public void onSuccess(UserDetailVo userDetailVo) {
                // Reuses the intent that started this activity as the result, so the caller gets
                // its original extras plus "mobile" and "countryCode".
                Intent i = getIntent();
                i.putExtra("mobile", mobileDetails[0]);
                i.putExtra("countryCode", mobileDetails[1]);
                setResult(RESULT_OK, i);
                finish();
            }

            public void onFailed(int statusCode, String defaultErrorJson) {
                String title ="";
                String errorMsg = "";
                switch (statusCode) {
                    case INSERT_FAILED:
                        errorMsg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    default:
                        // A non-blank body other than the literal "**Exception**" is turned into a
                        // message by TranslationHelper; a blank body or that literal shows the
                        // offline alert.
                        if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            TranslationHelper translationHelper = new TranslationHelper(ChangeMobileActivity.this);
                            title = getResources().getString(R.string.app_name);
                            errorMsg = translationHelper.getAlertMessage(defaultErrorJson);
                        } else {
                            errorMsg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }
                showAlert(ChangeMobileActivity.this, title, errorMsg);
            }
        });

        // The listener is set before this call so the response has a handler when it arrives.
        oAuthUserService.changeProfile(userDetailVo);
    }
}
