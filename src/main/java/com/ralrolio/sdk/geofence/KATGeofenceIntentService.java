/*
 * Handles the geofence transition intents that Play services deliver to this service. Each intent
 * is decoded into a GeofencingEvent. An error is logged and broadcast locally. An enter or exit
 * transition is broadcast locally with the first triggering id and an action code, and
 * KATGeofenceManager picks that broadcast up. When no receiver is registered, sendRequest posts
 * the event to the collect-event endpoint itself, using the token kept in KATSharedPreferences.
 */
package com.ralrolio.sdk.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATBackendResponseManager;
import com.ralrolio.sdk.engine.KATRequestAdvertPayload;
import com.ralrolio.sdk.network.KATEndPoints;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSharedPreferences;
import com.ralrolio.sdk.utils.KATSystemInformation;
import com.ralrolio.sdk.utils.KLog;

import java.util.List;

public class KATGeofenceIntentService extends IntentService {

    /* The name is used for the worker thread. */
    public KATGeofenceIntentService() {
        // IntentService handles queued intents one at a time on this worker thread, so the sleep
        // in sendRequest delays the next intent.
        super("KATGeofenceIntentService");
    }

    // Receives the geofence transition intents delivered through the pending intent.
    @Override
    protected void onHandleIntent(Intent intent) {
        // First, check for errors.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // One intent carries either the error action or the transition action. Its category must
        // match the filter KATGeofenceManager registers, or the broadcast finds no receiver.
        Intent broadcastIntent = new Intent();
        //add category
        broadcastIntent.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        // The numeric code is reported only as text; for example, error code 7 is logged and
        // broadcast as "CODE 7".
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            String errorMessage = "CODE " + errorCode;
            KLog.d("Geofence Detection", errorMessage);
            // The error path never falls back to a backend request, and the broadcast result is
            // ignored.
            broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR").putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", errorMessage);
            //send
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        } else {

            // Get the type of transition (entry or exit or dwell).
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Only entry and exit transitions are handled.
            if ((Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) || (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition)) {
                // Enter maps to 0 and exit to 1. The manager reads the same "action" extra and
                // defaults to 0 when it is absent.
                final int action;
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    action = 0;
                }else{
                    action = 1;
                }

                // Get the geofence or fences that triggered.
                List triggerList = geofencingEvent.getTriggeringGeofences();

                String[] triggerIds = new String[triggerList.size()];
                for (int i = 0; i < triggerIds.length; i++) {
                    // Store the Id of each geofence
                    triggerIds[i] = ((Geofence) triggerList.get(i)).getRequestId();
                }

                /*
                 * Broadcast the transition locally; if nobody receives it,
                 * report the event to the backend directly.
                 */
                String ids = TextUtils.join(KATGeofenceUtils.GEOFENCE_ID_DELIMITER, triggerIds);
                // The joined ids are only logged; each geofence id is kept in triggerIds.
                KLog.d("GEOFENCE SERVICE TRIGGERED WHILE INACTIVE", ids);
                // Only the first triggering id is sent, both in this broadcast and in the fallback
                // request.
                broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCE_TRANSITION").putExtra("identifier", triggerIds[0]).putExtra("action", action);
                //send
                if (!LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)) {

                    // sendBroadcast returns false when no registered receiver matched. That is the
                    // case when no KATGeofenceManager has registered in this process, so the
                    // service reports the event itself.
                    sendRequest(triggerIds[0], action);
                }

            } else {
                KLog.d("Geofence Detection", "transition " + geofenceTransition);
            }
        }
    }

    /**
     * Runs on the worker thread, so the blocking sleep below does not touch the main thread.
     */
    private void sendRequest(String identifier, final int action) {
        //Set default values
        KATSystemInformation.initSettings(this);

        // The wait length comes from KATSystemInformation, after initSettings has run. An
        // interrupt only prints the trace, and the request is still built and sent.
        try {
            //Wait advertId for request
            Thread.sleep(KATSystemInformation.advertIdDelay());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        KATRequestAdvertPayload katRequestAdvertPayload = new KATRequestAdvertPayload(this);
        katRequestAdvertPayload.setActionType(action);
        katRequestAdvertPayload.setRegionId(identifier);
        // State is fixed at 2, the same value the manager sends when isApplicationOpen is false.
        katRequestAdvertPayload.setState(2);
        // The reply is parsed into a KATAdvert and posted to baseURL plus COLLECT_EVENT_URL.
        KATRequest requestObject = new KATRequest(katRequestAdvertPayload, KATEndPoints.baseURL(getApplicationContext()) + KATEndPoints.COLLECT_EVENT_URL, KATAdvert.class);
        // The token is the value the manager constructor saved; getEntry returns null if no
        // manager has run yet.
        KATPostReqAsync request = new KATPostReqAsync(KATSharedPreferences.getEntry(this), new KATRequestDone() {
            @Override
            public void KATRequestSuccess(KATResponse response) {
                KATAdvert katAdvert = (KATAdvert) response.responseObject;
                KATBackendResponseManager backendResponseManager = new KATBackendResponseManager(getApplicationContext());
                // Passes false for the open flag and null for the callback, because no app-side
                // listener exists on this path.
                backendResponseManager.checkBackEndResponse(action, false, katAdvert, null);
            }

            // A failed request is dropped without logging or retry.
            @Override
            public void KATRequestFailed(int responseCode, String message) {
            }
        });
        request.execute(requestObject);
    }

}
