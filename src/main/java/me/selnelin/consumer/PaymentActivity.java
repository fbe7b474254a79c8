/*
 * Collects optional credit card details for a registration carried in a RegisterVo from the
 * launching intent, validates them, registers the user through UserService, then signs the same
 * user in. onCreate wires the fields: typing a card number reveals the expiry and CVV section and
 * sets the CVV length from the detected card type, and a single-digit month or year is zero-padded
 * when the field loses focus. onRegister checks card number, month, year, expiry and CVV in that
 * order, stopping at the first failure with an alert and focus on that field; a blank card number
 * skips every check and registers without card data. A successful register callback calls
 * signInImmediately, whose success hands the access token to SignInHelper.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import me.selnelin.consumer.helper.CardType;
import me.selnelin.consumer.helper.LocationHelper;
import me.selnelin.consumer.helper.SignInHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.library.lyRouter;
import me.selnelin.consumer.lyinterface.CountryCodeSelectorInterface;
import me.selnelin.consumer.service.UserService;
import me.selnelin.consumer.vo.RegisterVo;
import me.selnelin.consumer.vo.UserDetailVo;

import org.apache.commons.validator.routines.CreditCardValidator;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends lyBaseActionBarActivity implements CountryCodeSelectorInterface {
    /**
     * Bundle key under which onSaveInstanceState stores the typed card number text.
     */
    static final String INPUTTED_CREDIT_CARD = "CREDIT_CARD" ;
    /**
     * Registration data from the "registerVo" intent extra; onRegister writes the card fields into
     * it before sending it to UserService.register, and its email and password are reused for the
     * sign-in.
     */
    private RegisterVo registerVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // May be null when the extra is absent; setDefaultCardCountry skips prefilling the country
        // in that case.
        registerVo = getIntent().getParcelableExtra("registerVo");

        TextView linkLegal = (TextView) findViewById(R.id.linkLegal);
        // Html.fromHtml turns the markup in the string resource into spans, and LinkMovementMethod
        // makes the links in them respond to taps.
        linkLegal.setText(Html.fromHtml(getResources().getString(R.string.linkTermAndPolicy)));
        linkLegal.setMovementMethod(LinkMovementMethod.getInstance());


        initTextField(R.id.txtPayCreditCardNo, R.id.lblPayCreditCardNo);
        initTextField(R.id.txtPayMonth, R.id.lblPayMonth);
        initTextField(R.id.txtPayYear, R.id.lblPayYear);
        initTextField(R.id.txtPayCVV, R.id.lblPayCVV);

        EditText creditCardNumber = (EditText)findViewById(R.id.txtPayCreditCardNo);
        creditCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LinearLayout sectionPayDetails = (LinearLayout)findViewById(R.id.sectionPayDetails);
                // The expiry and CVV section is hidden while the card field is empty, which
                // matches onRegister skipping all card validation when the number is blank.
                sectionPayDetails.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);

                if(s!=null && s.length() > 0){
                    EditText txtPayCVV = (EditText)findViewById(R.id.txtPayCVV);
                    // Replaces the CVV field's filters on every edit: a limit of 4 characters when
                    // CardType.detect reports American Express, 3 otherwise, so a non-Amex number
                    // stops input at "123". Editing the number later shrinks or grows the limit
                    // again.
                    txtPayCVV.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CardType.detect(s.toString()) == CardType.AMERICAN_EXPRESS ? 4 : 3)});
                }
            }
        });

        EditText txtPayMonth = (EditText)findViewById(R.id.txtPayMonth);
        txtPayMonth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when focus leaves the field; exactly one character such as "7" becomes
                // "07", while empty or two-character text is left as is.
                if( !hasFocus ){
                    EditText txtPayMonth = (EditText)v;
                    if( txtPayMonth.getText() != null && txtPayMonth.getText().length() == 1 ){
                        txtPayMonth.setText("0" + txtPayMonth.getText().toString());
                    }
                }
            }
        });

        EditText txtPayYear = (EditText)findViewById(R.id.txtPayYear);
        txtPayYear.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same padding for the year, so "9" becomes "09"; Integer.parseInt in onRegister
                // gives 9 either way.
                if( !hasFocus ){
                    EditText txtPayYear = (EditText)v;
                    if( txtPayYear.getText() != null && txtPayYear.getText().length() == 1 ){
                        txtPayYear.setText("0" + txtPayYear.getText().toString());
                    }
                }
            }
        });

        // Called after setContentView because onSelectCountryCodes looks up the country field and
        // flag view.
        setDefaultCardCountry();

        EditText countryCode = (EditText)findViewById(R.id.txtPayCountryCode);
        // With the cursor hidden and a click listener, the field acts as a picker: tapping opens
        // the country code dialog, and this activity's onSelectCountryCodes, from
        // CountryCodeSelectorInterface, fills in the result.
        countryCode.setCursorVisible(false);
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryCodesDialogFragment dialog = new CountryCodesDialogFragment();
                dialog.show(getFragmentManager(), "country code");
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar carries no menu items besides
        // the up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

       //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no effect; every other item, home/up included, goes
            // to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){

        EditText txtCreditCardNo = (EditText)findViewById(R.id.txtPayCreditCardNo);
        // Only the card number is saved; the other fields are not put in the bundle here.
        if( txtCreditCardNo.getText() != null )
            savedInstanceState.putString(INPUTTED_CREDIT_CARD, txtCreditCardNo.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    private void setDefaultCardCountry(){
        if( registerVo!=null){
            // Index 0 holds the country dial number and index 1 the country code;
            // onSelectCountryCodes reads only index 1.
            String[] country = new String[] { registerVo.getCountryCodeNo(), registerVo.getCountryCode()};
            onSelectCountryCodes(country);
        }
    }

    /**
     * Click handler for the register button; each failed check shows an alert, focuses the
     * offending field and returns before any network call.
     */
    public void onRegister(View view){
        EditText txtCreditCardNo = (EditText)findViewById(R.id.txtPayCreditCardNo);

        CreditCardValidator creditCardValidator = new CreditCardValidator();
        // Zero doubles as "not parsed": a failed parse leaves month or year at 0, which the checks
        // below reject.
        int month = 0;
        int year  = 0;
        int cvv   = 0;

        if( txtCreditCardNo.getText() != null &&
                !StringHelper.isBlank(txtCreditCardNo.getText().toString())) {
            // Apache Commons CreditCardValidator with its default constructor checks the number's
            // prefix, length and Luhn checksum for its default card types.
            if( !creditCardValidator.isValid(txtCreditCardNo.getText().toString()) ){
                showAlert(this, getResources().getString(R.string.invalid_input),
                        getResources().getString(R.string.invalid_credit_card_no));
                editTextGetFocus(new int[]{R.id.txtPayCreditCardNo}, true);
                return;
            }

            EditText txtMonth = (EditText) findViewById(R.id.txtPayMonth);
            try {
                // A NumberFormatException from text like "" or "ab" is swallowed, leaving month at
                // 0.
                month = txtMonth.getText() != null ? Integer.parseInt(txtMonth.getText().toString()) : 0;
            }catch (Exception e){
            }
            // Values above 12 and the 0 from a failed parse are rejected.
            if (month == 0 || month > 12) {
                showAlert(this, getResources().getString(R.string.invalid_input),
                        getResources().getString(R.string.invalid_month));
                editTextGetFocus(new int[]{R.id.txtPayMonth}, true);
                return;
            }

            EditText txtYear = (EditText) findViewById(R.id.txtPayYear);
            try {
                year = txtYear.getText() != null ? Integer.parseInt(txtYear.getText().toString()) : 0;
            }catch (Exception e){
            }
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            // The year field holds two digits, so subtracting 2000 from the four-digit calendar
            // year gives the comparable value; a year below it is already past, and an equal year
            // goes on to the month check.
            if( year==0 || currentYear - 2000 > year ){
                showAlert(this, getResources().getString(R.string.invalid_input),
                        getResources().getString(R.string.invalid_year));
                editTextGetFocus(new int[]{R.id.txtPayYear}, true);
                return;
            }

            // Calendar.MONTH is zero-based, so currentMonth + 1 is the current month as 1–12;
            // within the current year the expiry month must be later than it. In March
            // currentMonth is 2, so months 1 to 3 fail and 4 passes.
            if(currentYear - 2000 == year && month <= currentMonth + 1){
                showAlert(this, getResources().getString(R.string.invalid_input),
                        getResources().getString(R.string.invalid_date));
                editTextGetFocus(new int[]{R.id.txtPayMonth}, true);
                return;
            }

            EditText txtCVV = (EditText) findViewById(R.id.txtPayCVV);
            // The regex needs the whole text to be exactly 4 digits for American Express or 3
            // otherwise; the length filter only caps the count, so this check is what rejects a
            // short or non-numeric CVV such as "12".
            if (txtCVV.getText() == null || !txtCVV.getText().toString().matches(CardType.detect(txtCreditCardNo.getText().toString()) == CardType.AMERICAN_EXPRESS ? "^[0-9]{4}$"  : "^[0-9]{3}$")) {
                showAlert(this, getResources().getString(R.string.invalid_input),
                        getResources().getString(R.string.invalid_cvv));
                editTextGetFocus(new int[]{R.id.txtPayCVV}, true);
                return;
            }
            try {
                // The text is known to be all digits here, so parsing succeeds, but leading zeros
                // are lost: "012" is stored as 12.
                cvv = txtCVV.getText() != null ? Integer.parseInt(txtCVV.getText().toString()) : 0;
            }catch (Exception e){
            }

            EditText txtCountryCode = (EditText) findViewById(R.id.txtPayCountryCode);

            // Card fields are written only when a card number was entered; with a blank number
            // registerVo is sent unchanged.
            registerVo.setCardNumber(txtCreditCardNo.getText().toString());
            registerVo.setCardExpiredMonth(month);
            registerVo.setCardExpiredYear(year);
            registerVo.setcVV(cvv);
            // Stores the field's displayed text, which onSelectCountryCodes sets to the name
            // returned by LocationHelper.getCountryName.
            registerVo.setCountryCode(txtCountryCode.getText().toString());
        }

        // Registration is asynchronous; the listener below receives the outcome.
        UserService userService = new UserService(this);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // Status codes this listener maps to specific messages; any other code takes the
            // default branch.
            private final int INVALID_INPUT  = 422;
            private final int INSERT_FAILED  = 500;

            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                // Signs in with the credentials just registered, so the user needs no separate
                // login.
                signInImmediately(registerVo.getEmail(), registerVo.getPassword());
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson){
                String msg   = "";
                String title = null ;

                switch (statusCode) {
                    case INVALID_INPUT:
                        msg = getResources().getString(R.string.invalid_email_mobile);
                        break;
                    case INSERT_FAILED:
                        msg = getResources().getString(R.string.insert_failed);
                        title = getResources().getString(R.string.app_name);
                        break;
                    default:
                        // A non-blank body other than the "**Exception**" marker is parsed for
                        // "error_description"; a JSONException leaves msg as "" and the alert
                        // still shows. A blank body or the marker gives the offline alert.
                        if( !StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            try {
                                msg = new JSONObject(defaultErrorJson).optString("error_description");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }

                // Qualified with PaymentActivity.this because inside the anonymous listener "this"
                // is the listener.
                PaymentActivity.this.showAlert(PaymentActivity.this, title, msg);
            }
        });
        userService.register(registerVo);
    }

    private void openVerifyMobile(){
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing VerifyMobileActivity forward instead
        // of stacking a new one, and the extra passes the same registerVo on.
        Intent verfiyMobileIntent = new Intent(getApplication(), VerifyMobileActivity.class);
        verfiyMobileIntent.putExtra("registerVo", registerVo);
        verfiyMobileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                          | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(verfiyMobileIntent);
    }


    private void signInImmediately(String email, String password){
        UserService userService = new UserService(this);
        userService.setUserServiceCallBackListener(new UserService.UserServiceCallBackListener() {
            // Same constant names as the register listener but different codes: here 401 maps to
            // the login-failure message.
            private final int INVALID_INPUT  = 401;
            private final int INSERT_FAILED  = 500;

            @Override
            public void onSuccess(UserDetailVo userDetailVo) {
                // A null userDetailVo ends the flow silently, with no alert.
                if(userDetailVo!= null){
                    SignInHelper signInHelper = new SignInHelper(PaymentActivity.this, userDetailVo.getAccessToken(), false);
                    signInHelper.requiredVerifyMobile();
                }
            }

            @Override
            public void onFailed(int statusCode, String defaultErrorJson) {
                String msg   = "";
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
                        if( !StringHelper.isBlank(defaultErrorJson) && !"**Exception**".equals(defaultErrorJson)) {
                            try {
                                JSONObject json = new JSONObject(defaultErrorJson);
                                msg = json.optString("error_description");
                                // Both title and message are set to the same "error_description"
                                // text.
                                title = json.optString("error_description");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            msg = getResources().getString(R.string.alert_offline_text);
                            title = getResources().getString(R.string.alert_offline_title);
                        }
                        break;
                }

                PaymentActivity.this.showAlert(PaymentActivity.this, title, msg);
            }
        });
        userService.signIn(email, password);
    }

    private void commonSignIn(boolean facebookLogin)
    {
        // Save the first login state to preference
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // These keys are the ones PickLocationActivity.addItems reads to build its drawer and
        // exitAndSignOut removes; commit writes them synchronously before routing.
        editor.putBoolean("already sign in", true);
        editor.putBoolean("facebook login", facebookLogin);
        editor.commit();

        // Prepare phase complete, set result to phase the next intent
        Intent i = getIntent();
        // Returns the launching intent as the result with RESULT_OK.
        setResult(RESULT_OK, i);

        // Routing to next phase of service
        lyRouter router = new lyRouter(getApplication());
        router.routeByStatus(1);
    }

    @Override
    public void onSelectCountryCodes(String[] selectedItems){
        EditText txtCountryCode = (EditText)findViewById(R.id.txtPayCountryCode);
        // Index 1 is the country code; the field shows the country name derived from it.
        txtCountryCode.setText(LocationHelper.getCountryName(selectedItems[1]));

        ImageView imageView = (ImageView) findViewById(R.id.imgPayFlag);
        // The flag drawable is named by the trimmed, lower-cased code, so " US " looks up
        // drawable/us; getIdentifier returns 0 when no such drawable exists.
        String pngName = selectedItems[1].trim().toLowerCase();
        imageView.setImageResource(this.getResources().getIdentifier("drawable/"+ pngName , null, getPackageName()));
    }
}
