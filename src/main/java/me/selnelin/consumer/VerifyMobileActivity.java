/*
 * Takes a verification code, sends it through OAuthUserService and, on success, either completes a
 * fresh sign-in through SignInHelper or leaves the screen. The verify and resend calls share
 * showFailedAlert for errors. The shown number lives in registerVo: changeMobile passes it to
 * ChangeMobileActivity, and onActivityResult updates it from the result. The verified flag is set
 * only on the fresh sign-in path, and it makes onStop finish the screen.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.library.lyRouter;
import me.selnelin.consumer.service.OAuthUserService;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.RegisterVo;
import me.selnelin.consumer.vo.UserDetailVo;

/**
 * Checks the code sent to the user's mobile number. The number comes from the "registerVo" extra
 * and can be changed through ChangeMobileActivity.
 */
public class VerifyMobileActivity extends lyBaseActionBarActivity {
    /**
     * Request code that picks out the ChangeMobileActivity result in onActivityResult.
     */
    private static final int FUNCTION_CHANGE_MOBILE = 1;

    private RegisterVo registerVo;
    private boolean facebookSignIn;
    private boolean alreadySignIn;
    private boolean verified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        // Must be present, since showMobile reads it straight away.
        registerVo = getIntent().getParcelableExtra("registerVo");
        facebookSignIn = getIntent().getBooleanExtra("facebookSignIn", false);
        // Set when the user is already signed in, so GCM is already registered.
        alreadySignIn = getIntent().getBooleanExtra("alreadySignIn", false);

        initTextField(R.id.txtVerifyCode, R.id.lblVerifyCode);
        showMobile();
    }

    private void showMobile() {
        TextView txtMobile = (TextView) findViewById(R.id.txtVerifyMobileNumber);
        // With dialing code "62" and mobile "812345" the text is "+62812345". Without a dialing
        // code the number is shown bare.
        if (StringHelper.isBlank(registerVo.getCountryCodeNo()))
            txtMobile.setText(registerVo.getMobile());
        else
            txtMobile.setText("+" + registerVo.getCountryCodeNo() + registerVo.getMobile());
    }

    public void verifyCode(View view) {
        EditText txtCode = (EditText) findViewById(R.id.txtVerifyCode);
        // Trimmed, so a code of only spaces counts as blank and no request is sent.
        String code = txtCode.getText().toString().trim();

        if (StringHelper.isBlank(code)) {
            editTextGetFocus(new int[]{R.id.txtVerifyCode}, true);
            showAlert(this, getResources().getString(R.string.invalid_input),
                    getResources().getString(R.string.verify_mobile_enter_code));
            return;
        }

        OAuthUserService oAuthUserService = new OAuthUserService(this);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                // The returned user detail is ignored; success alone moves on.
                onVerified();
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                showFailedAlert(defaultErrorJson);
            }
        });
        // Sends the code; the listener above handles the outcome.
        oAuthUserService.verifyMoble(code);
    }

    private void onVerified() {
        if (!alreadySignIn) {
            // Registers GCM, stores the sign-in flags and routes to status 1.
            SignInHelper signInHelper = new SignInHelper(this, facebookSignIn);
            signInHelper.commonSignIn(true);
            verified = true;
        } else {
            // Opened at start-up nothing is left below this screen; opened from the profile, the
            // profile screen is.
            if (isTaskRoot()) {
                // Routes to the status-1 screen before this one finishes, so the task is not left
                // empty.
                lyRouter router = new lyRouter(getApplication());
                router.routeByStatus(1);
            }
            finish();
        }
    }

    public void resendCode(View view) {
        OAuthUserService oAuthUserService = new OAuthUserService(this);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                showAlert(VerifyMobileActivity.this, getResources().getString(R.string.verify_mobile_code_sent));
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                showFailedAlert(defaultErrorJson);
            }
        });
        oAuthUserService.resendVerifyCode();
    }

    private void showFailedAlert(String defaultErrorJson) {
        String title;
        String errorMsg;
        // Any non-blank body other than the marker is turned into a message by TranslationHelper.
        // A blank body or the marker is shown as being offline.
        if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
            TranslationHelper translationHelper = new TranslationHelper(this);
            title = getResources().getString(R.string.app_name);
            errorMsg = translationHelper.getAlertMessage(defaultErrorJson);
        } else {
            errorMsg = getResources().getString(R.string.alert_offline_text);
            title = getResources().getString(R.string.alert_offline_title);
        }
        showAlert(this, title, errorMsg);
    }

    public void changeMobile(View view) {
        Intent intent = new Intent(this, ChangeMobileActivity.class);
        intent.putExtra("registerVo", registerVo);
        // Sends registerVo along so the other screen starts from the current number.
        startActivityForResult(intent, FUNCTION_CHANGE_MOBILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // "countryCode" is the dialing code, not the country initial.
        if (requestCode == FUNCTION_CHANGE_MOBILE && resultCode == RESULT_OK && data != null) {
            // Only the mobile number and dialing code change; the country initial in registerVo
            // stays as it was.
            registerVo.setMobile(data.getStringExtra("mobile"));
            registerVo.setCountryCodeNo(data.getStringExtra("countryCode"));
            showMobile();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // SignInHelper routes from this screen and may still show alerts here, so the screen
        // closes only once it is no longer in front.
        if (verified)
            finish();
    }
}
