// Stand-in for Google Play services' LocationRequest: the app only declares a field of this type.
package com.google.android.gms.location;

public class LocationRequest {
}
