/*
 * Only writes, into a private preferences file named by SHARED_PREFERENCES.
 */
package com.ralrolio.sdk.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps each geofence as Gson JSON under its id.
 */
public class KATGeofenceStore {

    static final String SHARED_PREFERENCES = "KATGeofenceStore";

    private final SharedPreferences preferences;

    public KATGeofenceStore(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setGeofence(String id, KATGeofence geofence) {
        // apply updates memory at once and disk in the background; writing the same id again
        // overwrites the earlier JSON.
        preferences.edit().putString(id, new Gson().toJson(geofence)).apply();
    }
}
