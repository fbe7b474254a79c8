/*
 * Lets callers ask an object for the current user's Locale; lyBaseActionBarActivity implements it.
 */
package me.selnelin.consumer.lyinterface;

import java.util.Locale;

public interface UserLocationInterface {
    Locale getUserLocale();
}
