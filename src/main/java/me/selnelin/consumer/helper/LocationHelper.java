package me.selnelin.consumer.helper;

import java.util.Locale;

public class LocationHelper {
    public static final int US = 0;
    public static final int TCHINESE = 1;
    public static final int SCHINESE = 2;

    /**
     * Returns the country's display name in the default locale, for example "ID" gives "Indonesia"
     * under English.
     */
    public static String GetCountryZipCode(String countryCode) {
        Locale loc = new Locale("", countryCode);
        return loc.getDisplayCountry().trim();
    }

    /**
     * The values 0 to 2 match US, TCHINESE and SCHINESE. Any other value falls back to the device
     * default, and null throws NullPointerException on unboxing.
     */
    public static Locale getUserLocale(Integer locale) {
        Locale locale2;
        switch (locale) {
            case 0:
                locale2 = java.util.Locale.US;
                break;
            case 1:
                locale2 = java.util.Locale.TRADITIONAL_CHINESE;
                break;
            case 2:
                locale2 = java.util.Locale.SIMPLIFIED_CHINESE;
                break;
        default:
                locale2 = java.util.Locale.getDefault();
        }
        return locale2;
    }

}
