/*
 * Maps country codes to display names and small integer codes to Java locales.
 */
package me.selnelin.consumer.helper;

import java.util.Locale;

public class LocationHelper {
    public static final int US = 0;
    public static final int TCHINESE = 1;
    public static final int SCHINESE = 2;

    public static String getCountryName(String countryCode) {
        // The name is given in the JVM default locale's language and trimmed.
        return new Locale("", countryCode).getDisplayCountry().trim();
    }

    public static Locale getUserLocale(Integer locale) {
        Locale userLocale;
        // Switching on an Integer unboxes it, so null throws NullPointerException. Any value other
        // than 0, 1 or 2 gives the default locale.
        switch (locale) {
            case US:
                userLocale = java.util.Locale.US;
                break;
            case TCHINESE:
                userLocale = java.util.Locale.TRADITIONAL_CHINESE;
                break;
            case SCHINESE:
                userLocale = java.util.Locale.SIMPLIFIED_CHINESE;
                break;
        default:
                userLocale = java.util.Locale.getDefault();
        }
        return userLocale;
    }

}
