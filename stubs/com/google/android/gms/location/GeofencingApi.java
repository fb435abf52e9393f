/*
 * Stand-in for the geofencing of Google Play services, the host that the SDK's geofences run on.
 * The real client does its work by binding to the Play services app on a device, which these
 * machines lack, so this stand-in plays that host: it keeps the registered geofences with their
 * pending intents, and setDeviceLocation moves the device. Each registered geofence whose circle
 * the device enters or leaves then gets its pending intent sent with the transition and its id
 * as the extras GeofencingEvent.fromIntent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {

    private final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();
    private final Set<Geofence> inside = new HashSet<>();

    /**
     * Registers at once and returns nothing, where Play services returns a PendingResult.
     */
    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        registered.computeIfAbsent(pendingIntent, key -> new ArrayList<>()).addAll(geofences);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registered.remove(pendingIntent);
    }

    /** The geofences now registered, under every pending intent. */
    public List<Geofence> getRegisteredGeofences() {
        List<Geofence> all = new ArrayList<>();
        registered.values().forEach(all::addAll);
        return all;
    }

    public void setDeviceLocation(Context context, double latitude, double longitude) throws PendingIntent.CanceledException {
        float[] distance = new float[1];
        for (Map.Entry<PendingIntent, List<Geofence>> entry : registered.entrySet()) {
            for (Geofence geofence : entry.getValue()) {
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                boolean isInside = distance[0] <= geofence.radius;
                int transition = isInside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                // Only entering or leaving a circle sends an intent; Play services also sends
                // dwell after the loitering delay, which never happens here.
                if (isInside != inside.contains(geofence) && (geofence.transitionTypes & transition) != 0) {
                    Intent event = new Intent()
                            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                            .putExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new String[]{geofence.requestId});
                    entry.getKey().send(context, 0, event);
                }
                if (isInside) {
                    inside.add(geofence);
                } else {
                    inside.remove(geofence);
                }
            }
        }
    }
}
