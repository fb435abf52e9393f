/*
 * Holds a shared constant only, with no state or methods.
 */
package com.ralrolio.sdk.geofence;

public class KATGeofenceUtils {

    /**
     * Joins the ids of the geofences that triggered one transition.
     */
    public static final String GEOFENCE_ID_DELIMITER = ",";
}
