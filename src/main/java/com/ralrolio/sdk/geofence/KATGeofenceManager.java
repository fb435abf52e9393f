package com.ralrolio.sdk.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.gson.internal.LinkedTreeMap;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATBackendResponseManager;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATRequestAdvertPayload;
import com.ralrolio.sdk.network.KATEndPoints;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSharedPreferences;
import com.ralrolio.sdk.utils.KLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers server-supplied geofences with the Play services location API once the client
 * connects. Transitions are delivered to KATGeofenceIntentService.
 */
public class KATGeofenceManager implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private GoogleApiClient mApiClient;
    private PendingIntent mGeofenceRequestIntent;

    public static final String TAG = "com.glimr.sdk";
    List<Geofence> mGeofenceList;

    private KATEvent callbackContext;
    private String apiToken;
    private Context context;
    private boolean isApplicationOpen = false;

    /**
     * If Play services is unavailable, the constructor returns early. mApiClient, mGeofenceStorage
     * and mGeofenceList then stay null.
     */
    public KATGeofenceManager(Context context, KATEvent callbackContext, String apiToken) {
        this.context = context;
        this.callbackContext = callbackContext;
        this.apiToken = apiToken;
        // KATGeofenceIntentService posts with this token when no manager takes its broadcast.
        KATSharedPreferences.saveEntry(context, apiToken);

        // Takes the service's transition broadcast while this manager is alive.
        IntentFilter filter = new IntentFilter("com.example.android.geofence.ACTION_GEOFENCE_TRANSITION");
        filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendRequest(intent.getStringExtra("identifier"), intent.getIntExtra("action", 0));
            }
        }, filter);

        if (!isGooglePlayServicesAvailable()) {
            KLog.e(KATGeofenceManager.TAG, "Google Play services unavailable.");
            return;
        }

        mApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGeofenceStorage = new KATGeofenceStore(getApplicationContext());
        mGeofenceList = new ArrayList<Geofence>();
    }

    /**
     * Each map needs a String "identifier" and Double "latitude", "longitude" and "radius", which
     * is how Gson yields JSON numbers. The radius is narrowed to float. An empty list does nothing
     * and does not connect. Entries are appended, so repeated calls add to mGeofenceList. A
     * malformed entry ends the loop, is logged and skips registration.
     */
    public void updateGeofences(ArrayList<LinkedTreeMap> geofences) {
        if (geofences.size() > 0) {
            try {
                ArrayList<KATGeofence> geoFenceList = new ArrayList<KATGeofence>();
                Iterator i = geofences.iterator();
                while (i.hasNext()) {
                    LinkedTreeMap map = (LinkedTreeMap) i.next();
                    KATGeofence uiGeofence = new KATGeofence((String) map.get("identifier"), (Double) map.get("latitude"), (Double) map.get("longitude"), new Float((Double) map.get("radius")), 3);
                    mGeofenceStorage.setGeofence((String) map.get("identifier"), uiGeofence);
                    mGeofenceList.add(uiGeofence.toGeofence());
                }
                // Registration happens in onConnected, so the list must be filled before connect()
                // is called. Once connected, connect() does nothing, so onConnected is run here.
                if (mApiClient.isConnected()) {
                    onConnected(null);
                } else {
                    mApiClient.connect();
                }
            } catch (Exception e) {
                KLog.e(TAG, "Geofences not registered: " + e);
            }
        }
    }


    private KATGeofenceStore mGeofenceStorage;

    /**
     * State is 0 while the app is open and 2 otherwise. The background path in
     * KATGeofenceIntentService always uses 2.
     */
    private void sendRequest(final String identifier, final int action) {
        KATRequestAdvertPayload katRequestAdvertPayload = new KATRequestAdvertPayload(context);
        katRequestAdvertPayload.setActionType(action);
        katRequestAdvertPayload.setRegionId(identifier);
        if (isApplicationOpen) {
            katRequestAdvertPayload.setState(0);
        }else{
            katRequestAdvertPayload.setState(2);
        }

        KATRequest requestObject = new KATRequest(katRequestAdvertPayload,
                KATEndPoints.baseURL(getApplicationContext()) + KATEndPoints.COLLECT_EVENT_URL,
                KATAdvert.class);
        KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {
            @Override
            public void KATRequestSuccess(KATResponse response) {
                KATAdvert katAdvert = (KATAdvert)response.responseObject;
                KATBackendResponseManager backendResponseManager = new KATBackendResponseManager(getApplicationContext());
                // callbackContext is passed so the backend result can reach the app.
                backendResponseManager.checkBackEndResponse(action, isApplicationOpen, katAdvert, callbackContext);
            }

            @Override
            public void KATRequestFailed(int responseCode, String message) {
            }
        });


        request.execute(requestObject);
    }

    /**
     * The application context outlives any Activity passed in, so the long-lived API client and
     * PendingIntent do not hold that Activity.
     */
    private Context getApplicationContext() {
        return context.getApplicationContext();
    }

    // Called when the connection to Google Play services could not be made.
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (connectionResult.hasResolution()) {
            KLog.e(TAG, "Exception while resolving connection error.");
        } else {
            final int errorCode = connectionResult.getErrorCode();
            KLog.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
        }


    }

    //  Called once connected; re-registers the geofences.
    @Override
    public void onConnected(Bundle bundle) {
        // Removing and then adding with the same PendingIntent replaces any earlier registration
        // with the current mGeofenceList.
        mGeofenceRequestIntent = getGeofenceTransitionPendingIntent();

        LocationServices.GeofencingApi.removeGeofences(
                mApiClient,
                // This is the same pending intent that is used in addGeofences().
                mGeofenceRequestIntent
        );

        LocationServices.GeofencingApi.addGeofences(
                mApiClient,
                // The geofences to monitor.
                mGeofenceList,
                // A pending intent that that is reused when calling removeGeofences(). This
                // pending intent is used to generate an intent when a matched geofence
                // transition is observed.
                mGeofenceRequestIntent
        );
    }

    //  Called when the client is temporarily in a disconnected state.
    @Override
    public void onConnectionSuspended(int i) {
        if (null != mGeofenceRequestIntent) {
        }


    }

    // Check for Google Play services. Return false if it is not available.

    private boolean isGooglePlayServicesAvailable() {


        // Check that Google Play services is available

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // If Google Play services is available

        if (ConnectionResult.SUCCESS == resultCode) {

            // In debug mode, log the result

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                KLog.d(TAG, "Google Play services is available.");
            }

            // Continue

            return true;

            // Google Play services was not available for some reason
        } else {

            KLog.e(TAG, "Google Play services is unavailable.");
            return false;
        }
    }

    // Pending intent that starts KATGeofenceIntentService on geofence transitions.
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), KATGeofenceIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
        // That lets removeGeofences match the one passed to addGeofences earlier.
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
