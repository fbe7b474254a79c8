/*
 * Collects a mobile number together with its country dialing code. onCreateView inflates the form,
 * fills in the number from the SIM and picks a default country from the SIM country or the device
 * locale. Tapping the code field opens CountryCodesDialogFragment with this fragment as its
 * target, and onSelectCountryCodes applies a picked entry. Countries come from the entries of
 * R.array.CountryCodes, each split on commas into a dialing code and a country initial; the
 * initial also names the flag drawable. getMobileDetails reads the form back.
 */
package me.selnelin.consumer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Locale;

import me.selnelin.consumer.library.lyBaseFragment;
import me.selnelin.consumer.lyinterface.CountryCodeSelectorInterface;

public class MoblieDetailFragment extends lyBaseFragment implements
        CountryCodeSelectorInterface {
    /**
     * Held so that the anonymous click listener can name this fragment as the dialog's target.
     */
    private Fragment currentFragment = this;
    /**
     * The chosen entry, split as {dialing code, country initial}; it stays null until a default or
     * picked country matches.
     */
    private String[] selectedCountryCode;
    /**
     * The mobile field's one formatter; each country selection adds it again, not another.
     */
    private final PhoneNumberFormattingTextWatcher mobileFormatter = new PhoneNumberFormattingTextWatcher();
    private UserDetailFragment.UserDetailFragmentCreatedListener userDetailFragmentCreatedListener;

    public void setUserDetailFragmentCreatedListener(
            UserDetailFragment.UserDetailFragmentCreatedListener userDetailFragmentCreatedListener) {
        this.userDetailFragmentCreatedListener = userDetailFragmentCreatedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Every other method finds its views in this inflated layout, so onCreateView must have
        // run before they are called.
        fragment = inflater.inflate(R.layout.fragment_mobile_details,
                container, false);
        //set label float on top when focus
        this.initTextField(R.id.txtUserDetailMobile, R.id.lblUserDetailMobile);

        TelephonyManager tm = (TelephonyManager) this.getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tm.getLine1Number();
        EditText txtRegMobile = (EditText) fragment
                .findViewById(R.id.txtUserDetailMobile);
        txtRegMobile.setText(phoneNumber);
        tm.getDeviceId();
        String defaulCountryCode = tm.getSimCountryIso();
        // An empty SIM country falls back to the locale's country, for example "US" for en_US; the
        // match below is made in upper case.
        if ((defaulCountryCode == null) || defaulCountryCode.isEmpty()) {
            defaulCountryCode = Locale.getDefault().getCountry();
        }
        setDefaultCountryCode(defaulCountryCode);

        // Tap on the country code to open the picker
        EditText countryCode = (EditText) fragment
                .findViewById(R.id.txtUserDetailCountryCode);
        // The code field is tapped rather than typed into: the hidden cursor and the click
        // listener make it act as a button for the picker.
        countryCode.clearFocus();
        countryCode.setCursorVisible(false);
        countryCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open Country Code Picker
                CountryCodesDialogFragment dialog = new CountryCodesDialogFragment();
                dialog.setTargetFragment(currentFragment, 1);
                dialog.show(getFragmentManager(), "country code");

                // Focus on Mobile
                EditText txtRegMobile = (EditText) fragment
                        .findViewById(R.id.txtUserDetailMobile);

                txtRegMobile.requestFocus();
            }
        });
        return fragment;
    }

    private void setDefaultCountryCode(String defaultCountryCode) {

        String[] countryCodes = getResources().getStringArray(
                R.array.CountryCodes);

        // Get default Country Code
        for (String countryEntry : countryCodes) {
            // Field 0 is the dialing code and field 1 the country initial. Example: "+1,US"
            // matches a defaultCountryCode of "us". With no match nothing changes, and
            // selectedCountryCode stays null.
            String[] country = countryEntry.split(",");

            if (defaultCountryCode.toUpperCase().equals(country[1])) {
                setFlagAndCountryCode(country);
                break;
            }
        }
    }

    /**
     * Works like setDefaultCountryCode but matches the upper-cased argument against field 0, the
     * dialing code. An unknown code leaves the current selection unchanged.
     */
    public void setCountryCode(String countryCodeNo) {

        String[] countryCodes = getResources().getStringArray(
                R.array.CountryCodes);

        // Get Country Code
        for (String countryEntry : countryCodes) {
            String[] country = countryEntry.split(",");

            if (countryCodeNo.toUpperCase().equals(country[0])) {
                setFlagAndCountryCode(country);
                break;
            }
        }
    }

    private void setFlagAndCountryCode(String[] selectedItems) {
        selectedCountryCode = selectedItems;

        // set country code sample +8x
        EditText txtCountryCode = (EditText) fragment
                .findViewById(R.id.txtUserDetailCountryCode);
        txtCountryCode.setText(selectedItems[0]);

        // Set Flag
        ImageView imageView = (ImageView) fragment
                .findViewById(R.id.imgUserDetailFlag);
        // The flag drawable is named after the lower-cased initial, so "US" gives drawable/us;
        // getIdentifier returns 0 when no such drawable exists.
        String pngName = selectedItems[1].trim().toLowerCase();
        imageView
                .setImageResource(getResources().getIdentifier(
                        "drawable/" + pngName, null,
                        getActivity().getPackageName()));
    }

    @Override
    public void onSelectCountryCodes(String[] selectedItems) {

        // Applies the picked entry the same way as a default match, then moves focus to the number
        // field and attaches the formatter.
        setFlagAndCountryCode(selectedItems);

        EditText txtRegMobile = (EditText) fragment
                .findViewById(R.id.txtUserDetailMobile);

        txtRegMobile.requestFocus();
        txtRegMobile.removeTextChangedListener(mobileFormatter);
        txtRegMobile.addTextChangedListener(mobileFormatter);

        // The 200 ms delay lets the dialog close and focus settle before the keyboard is
        // requested.
        txtRegMobile.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtRegMobile, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /**
     * get the mobile object detail
     * 
     * @return 0	:	mobile number
     *         1	:   country code
     *         2	:   country code initial
     */
    public String[] getMobileDetails() {
        // make sure that the size is 3
        String[] mobileDetails = new String[3];
        // get mobile object from user detail
        EditText txtMobile = (EditText) fragment
                .findViewById(R.id.txtUserDetailMobile);
        mobileDetails[0] = txtMobile.getText().toString();
        // get the country code and country code initial
        if (selectedCountryCode != null && selectedCountryCode.length == 2) {
            mobileDetails[1] = selectedCountryCode[0];
            mobileDetails[2] = selectedCountryCode[1];
        }

        return mobileDetails;
    }

    @Override
    public void onResume() {
        super.onResume();
        // after on resume call the interface
        if (userDetailFragmentCreatedListener != null)
            userDetailFragmentCreatedListener.callback();
    }

}
