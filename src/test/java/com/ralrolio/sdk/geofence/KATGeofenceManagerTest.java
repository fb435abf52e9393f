package com.ralrolio.sdk.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrolio.sdk.SdkTestCase;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KATGeofenceManagerTest extends SdkTestCase {

    /**
     * Both circles have a 100 m radius and lie about 13 km apart, so standing at home's centre
     * enters home only.
     */
    private static final String GEOFENCES = "[{identifier: 'home', latitude: 52.0, longitude: 4.0, radius: 100.0},"
            + " {identifier: 'work', latitude: 52.1, longitude: 4.1, radius: 100.0}]";

    private void registerGeofences() {
        new KATGeofenceManager(app, event, TOKEN).updateGeofences(new Gson().fromJson(GEOFENCES, ArrayList.class));
    }

    /** Plays Play services: the device walks into 'home', and the intent it sends starts the service. */
    private void enterHome() throws Exception {
        // At home's centre the distance is 0, within the 100 m radius, so the host treats home as
        // entered and sends its pending intent.
        LocationServices.GeofencingApi.setDeviceLocation(app, 52.0, 4.0);
        // Robolectric records a started service instead of running it, so the start is taken here
        // and run by hand through Robolectric's intent service controller.
        handle(shadowOf(app).getNextStartedService());
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(KATGeofenceIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void updateGeofencesStoresAndRegistersThemAll() {
        KATGeofenceManager manager = new KATGeofenceManager(app, event, TOKEN);
        manager.updateGeofences(new ArrayList<>());
        // Neither an empty list nor one whose latitude is the string 'north' leaves anything
        // registered.
        manager.updateGeofences(new Gson().fromJson("[{identifier: 'home', latitude: 'north'}]", ArrayList.class));
        assertTrue(LocationServices.GeofencingApi.getRegisteredGeofences().isEmpty());

        manager.updateGeofences(new Gson().fromJson(GEOFENCES, ArrayList.class));
        assertEquals(List.of("home", "work"), LocationServices.GeofencingApi.getRegisteredGeofences().stream()
                .map(Geofence::getRequestId).collect(Collectors.toList()));
        // Each geofence is also stored under its identifier in KATGeofenceStore's preferences,
        // with its latitude in the value.
        assertTrue(app.getSharedPreferences(KATGeofenceStore.SHARED_PREFERENCES, 0).getString("work", "").contains("52.1"));

        // A later list, once the client is connected, is registered too.
        manager.updateGeofences(new Gson().fromJson("[{identifier: 'shop', latitude: 52.2, longitude: 4.2, radius: 50.0}]", ArrayList.class));
        // home and work stay registered ahead of shop, since the host appends rather than
        // replaces.
        assertEquals(List.of("home", "work", "shop"), LocationServices.GeofencingApi.getRegisteredGeofences().stream()
                .map(Geofence::getRequestId).collect(Collectors.toList()));
    }

    @Test
    public void transitionWithTheAppOpenGoesThroughTheManager() throws Exception {
        registerGeofences();
        enterHome();
        // The post and the advert arrive off the test thread, so the test polls.
        waitFor(() -> adverts.size() == 1);

        // BackendServer keeps each posted event with the request's token header added under
        // 'token'.
        JsonObject posted = backend.events.get(0);
        assertEquals("home", posted.get("regionId").getAsString());
        assertEquals(TOKEN, posted.get("token").getAsString());
        assertEquals("Home", adverts.get(0).getTitle());
    }

    @Test
    public void transitionWithTheAppClosedIsPostedByTheService() throws Exception {
        registerGeofences();
        // With LocalBroadcastManager's cached instance dropped, the event is still posted but no
        // advert reaches adverts.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        enterHome();
        waitFor(() -> backend.events.size() == 1);

        JsonObject posted = backend.events.get(0);
        assertEquals(0, posted.get("actionType").getAsInt());
        assertEquals(2, posted.get("state").getAsInt());
        assertEquals(TOKEN, posted.get("token").getAsString());
        assertTrue(adverts.isEmpty());
    }

    @Test
    public void errorsAreBroadcastAndDwellIsIgnored() throws Exception {
        KATSharedPreferences.saveEntry(app, TOKEN);
        List<String> errors = new ArrayList<>();
        // The receiver listens on LocalBroadcastManager for the error action and category and
        // collects each status extra.
        IntentFilter filter = new IntentFilter("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS"));
            }
        }, filter);

        handle(new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        // A dwell transition for home reaches the service but leads to no post.
        handle(new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new String[]{"home"}));
        settle(300);

        assertEquals(List.of("CODE 1000"), errors);
        assertTrue(backend.events.isEmpty());
    }
}
