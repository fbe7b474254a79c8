/*
 * Callback that hands a listener the country codes chosen by the user, as a string array.
 */
package me.selnelin.consumer.lyinterface;

public interface CountryCodeSelectorInterface {
    void onSelectCountryCodes(String[] countryCodes);
}
