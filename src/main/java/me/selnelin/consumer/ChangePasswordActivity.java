/*
 * Changes the signed-in user's password from three fields (old, new and confirmation), checking
 * them locally before any request is sent. savePassword first attaches the response listener, then
 * applies its rules in order and alerts on the first one broken, focusing the offending field.
 * Only when every rule passes does it call changePassword on the OAuth user service. Success
 * closes the screen, and failure shows an alert chosen from the status code.
 */
package me.selnelin.consumer;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.OAuthUserService;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.UserDetailVo;

public class ChangePasswordActivity extends lyBaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Pairs each password field with its label through the base class helper.
        initTextField(R.id.txtSettingOldPassword, R.id.lblSettingOldPassword);
        initTextField(R.id.txtSettingNewPassword, R.id.lblSettingNewPassword);
        initTextField(R.id.txtSettingConfirmPassword, R.id.lblSettingConfirmPassword);

        // Shows the up arrow, which onOptionsItemSelected turns into onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        int id = item.getItemId();
        // Home behaves like back, the settings item is consumed with no action, and every other
        // item goes to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id != R.id.action_settings) {
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Returns true on every path, whether validation fails or the request is sent.
     */
    public boolean savePassword(View view) {
        OAuthUserService oAuthUserService = new OAuthUserService(this);
        oAuthUserService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // Status 500 maps to the insert-failed message; other codes fall to the default
            // branch.
            private final int INSERT_FAILED = 500;

            public void onSuccess(UserDetailVo userDetailVo) {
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
                        if (!StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            // Any exception from the translation is printed and the alert still
                            // shows, with whatever title and message were set before it was
                            // thrown.
                            try {
                                TranslationHelper translationHelper = new TranslationHelper(ChangePasswordActivity.this);
                                title = getResources().getString(R.string.app_name);
                                errorMsg = translationHelper.getAlertMessage(defaultErrorJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            errorMsg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }
                showAlert(ChangePasswordActivity.this, title, errorMsg);
            }
        });

        EditText txtOldPassword = (EditText) findViewById(R.id.txtSettingOldPassword);
        EditText txtNewPassword = (EditText) findViewById(R.id.txtSettingNewPassword);
        EditText txtConfirmPassword = (EditText) findViewById(R.id.txtSettingConfirmPassword);

        String errorMsg = "";
        // First rule: all three fields must be non-blank. All three ids are passed to
        // editTextGetFocus.
        if (StringHelper.isBlank(txtOldPassword.getText().toString())
                || StringHelper.isBlank(txtNewPassword.getText().toString())
                || StringHelper.isBlank(txtConfirmPassword.getText().toString())) {
            errorMsg = getResources().getString(R.string.all_fields_are_required);
            editTextGetFocus(new int[]{R.id.txtSettingOldPassword, R.id.txtSettingNewPassword, R.id.txtSettingConfirmPassword}, false);
        } else if (!txtNewPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
            errorMsg = getResources().getString(R.string.confirm_password_not_match);
            editTextGetFocus(new int[]{R.id.txtSettingConfirmPassword}, true);
        } else if (txtNewPassword.getText().length() < 6) {
            errorMsg = getResources().getString(R.string.alert_short_password);
            editTextGetFocus(new int[]{R.id.txtSettingNewPassword}, true);
        }

        if (!StringHelper.isBlank(errorMsg)) {
            showAlert(this, getResources().getString(R.string.invalid_input), errorMsg);
        } else {
            // The mismatch rule has passed at this point, so the confirmation text equals the new
            // password.
            oAuthUserService.changePassword(txtOldPassword.getText().toString(), txtConfirmPassword.getText().toString());
        }
        return true;
    }
}
