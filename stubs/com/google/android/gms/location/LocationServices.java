/*
 * Stand-in for Google Play services' LocationServices (see GeofencingApi for why).
 */
package com.google.android.gms.location;

public class LocationServices {

    public static final Object API = new Object();

    /** Not final, so that a test can start from a host with nothing registered. */
    public static GeofencingApi GeofencingApi = new GeofencingApi();
}
