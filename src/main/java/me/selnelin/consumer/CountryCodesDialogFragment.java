/*
 * Builds a list dialog of country labels from the CountryCodes string array. When an item is
 * tapped, it passes that entry's two parts to the target fragment or the host activity, whichever
 * implements CountryCodeSelectorInterface, and then closes.
 */
package me.selnelin.consumer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import me.selnelin.consumer.helper.LocationHelper;
import me.selnelin.consumer.lyinterface.CountryCodeSelectorInterface;

/**
 * Country picker over the CountryCodes entries ("dialing code,country initial"). The chosen entry,
 * split on the comma, goes to the target fragment if it takes it, else to the activity.
 */
public class CountryCodesDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so that the click listener can read the raw entries. Labels and entries share
        // indexes, so which picks the entry matching the tapped label.
        final String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        String[] countryNames = new String[countryCodes.length];

        for (int i = 0; i < countryCodes.length; i++) {
            String[] country = countryCodes[i].split(",");
            // Each entry needs a comma, because country[1] is read. For an entry "62,ID" the label
            // is the name LocationHelper gives for "ID" followed by " (+62)".
            countryNames[i] = LocationHelper.getCountryName(country[1]) + " (+" + country[0] + ")";
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.please_select)
                .setItems(countryNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] selectedItems = countryCodes[which].split(",");

                        // The target fragment is tried first. If neither it nor the activity
                        // implements the interface, the choice is dropped and the dialog still
                        // closes.
                        if (getTargetFragment() instanceof CountryCodeSelectorInterface) {
                            ((CountryCodeSelectorInterface) getTargetFragment()).onSelectCountryCodes(selectedItems);
                        } else if (getActivity() instanceof CountryCodeSelectorInterface) {
                            ((CountryCodeSelectorInterface) getActivity()).onSelectCountryCodes(selectedItems);
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
