// Stand-in for Google Play services' analytics Tracker: tracks nothing.
package com.google.android.gms.analytics;

public class Tracker {

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
