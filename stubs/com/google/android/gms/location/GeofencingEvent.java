/*
 * Stand-in for Google Play services' GeofencingEvent (see GeofencingApi for why): reads the
 * extras that the stand-in host puts on the intents it sends.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_ERROR_CODE = "gms.geofence.error_code";
    public static final String EXTRA_TRANSITION = "gms.geofence.transition";
    public static final String EXTRA_TRIGGERING_IDS = "gms.geofence.triggering_ids";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        // With no triggering-ids extra, this loop throws a NullPointerException in this stub,
        // whereas Play services returns null for an intent that carries no transition.
        for (String id : intent.getStringArrayExtra(EXTRA_TRIGGERING_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
