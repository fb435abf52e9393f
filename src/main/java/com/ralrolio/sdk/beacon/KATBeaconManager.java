/*
 * Singleton that connects to a beacon service, monitors and ranges one region per configured
 * token, and posts enter and exit events to the backend. bindBeacons stores the tokens, API token
 * and event, then binds mBeaconConsumer. When the service connects, that consumer attaches the
 * notifiers and starts monitoring and ranging each token's region. Monitor callbacks send
 * region-level requests. Ranging passes go through beaconSendRequests, where mEnterBeacons and
 * mExitBeacons together make sure each newly seen beacon is reported once and is forgotten after
 * repeated misses. sendRequest posts each payload asynchronously and passes the returned advert to
 * the backend response manager.
 */
package com.ralrolio.sdk.beacon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATBackendResponseManager;
import com.ralrolio.sdk.engine.KATConfiguration;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATRequestAdvertPayload;
import com.ralrolio.sdk.network.KATEndPoints;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSystemInformation;
import com.ralrolio.sdk.utils.KLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

public class KATBeaconManager {

    private static final String LOGTAG = KATBeaconManager.class.getSimpleName();

    /**
     * Created on the first getInstance call, after which getInstance returns it and ignores its
     * context argument.
     */
    private static KATBeaconManager instance = null;

    private IBeaconManager iBeaconManager;
    private Context context;

    private String apiToken;

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String mApiToken) {
        apiToken = mApiToken;
    }


    /**
     * Read when each payload is built, where true sends state 0 and false sends state 2, and read
     * again when a response arrives.
     */
    public boolean isApplicationOpen = false;

    /**
     * Set by bindBeacons; each entry becomes both the unique id and the proximity UUID of a Region
     * once the service connects.
     */
    private ArrayList<String> mBeaconTokens;

    /**
     * Upper-cased UUID of the region in which a beacon was most recently entered; null until the
     * first entry.
     */
    private String mLastKnownIdentifier;

    /**
     * Beacons currently counted as inside, keyed by keyForBeacon; a key's presence stops further
     * enter requests for that beacon.
     */
    private final HashMap<String, IBeacon> mEnterBeacons = new HashMap<>();

    /**
     * Miss counters for stored beacons that were absent from recent ranging passes, using the same
     * keys as mEnterBeacons.
     */
    private final HashMap<String, Integer> mExitBeacons = new HashMap<>();

    /**
     * Passed unchanged to the backend response manager after each successful request.
     */
    private KATEvent beaconEvent;


    /**
     * System settings are initialised only when the instance is first created.
     */
    public static KATBeaconManager getInstance(Context context) {
        if (instance == null) {
            instance = new KATBeaconManager(context);
            KATSystemInformation.initSettings(context);
        }

        return instance;
    }

    protected KATBeaconManager(Context context) {
        this.context = context;
        // Uses the application context, so the beacon manager is not tied to the lifetime of the
        // caller's context.
        iBeaconManager = IBeaconManager.getInstanceForApplication(context.getApplicationContext());
    }

    /**
     * A RemoteException from the scan service is printed and not rethrown, so callers cannot tell
     * that the start failed.
     */
    public void start() {
        try {
            iBeaconManager.startScan();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        try {
            iBeaconManager.stopScan();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // bind beacon to service
    public void bindBeacons(ArrayList<String> beaconIDs, String apiToken, KATEvent beaconEvent) {
        // BLE needs API level 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // BLE check
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        // Keeps the caller's list by reference; it is read later, when the service connects, so
        // any changes made before then are seen.
        mBeaconTokens = beaconIDs;
        this.apiToken = apiToken;

        KLog.d(LOGTAG, "#Beacon bind");

        this.beaconEvent = beaconEvent;

        // A repeat call while already bound only replaces the stored tokens, API token and event.
        if (!iBeaconManager.isBound(mBeaconConsumer)) {
            iBeaconManager.bind(mBeaconConsumer);
        }

    }

    public void unbindBeacons() {

        if (context == null) {
            return;
        }
        // BLE needs API level 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // BLE check
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }

        // are the bluetooth permissions granted?
        PackageManager pm = context.getPackageManager();
        // Without BLUETOOTH and BLUETOOTH_ADMIN this only logs; bindBeacons does not check them,
        // so the binding is still released.
        if (!(pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)) {
            KLog.e(LOGTAG, "YOU NEED TO ADD BLUETOOTH AND BLUETOOTH ADMIN PERMISSION IN THE MANIFEST");
        }

        KLog.d(LOGTAG, "#Beacon unbind");

        // Unbinds only when bound, so a second call does nothing.
        if (iBeaconManager.isBound(mBeaconConsumer)) {
            iBeaconManager.unBind(mBeaconConsumer);
        }

    }

    public String getLastKnownRegion() {
        return mLastKnownIdentifier;

    }

    /**
     * Consumer handed to bind; it routes every bind and unbind through the application context.
     */
    private IBeaconConsumer mBeaconConsumer = new IBeaconConsumer() {
        @Override
        public void onIBeaconServiceConnect() {

            KLog.d(LOGTAG, "#Beacon serviceConnect");

            // Notifiers are attached before any region is started, so the first callbacks already
            // have a receiver.
            iBeaconManager.setMonitorNotifier(mMonitorNotifier);
            iBeaconManager.setRangeNotifier(mRangeNotifier);

            for (String token : mBeaconTokens) {
                try {
                    // Each region has a null major and minor. A RemoteException from one start is
                    // logged and the loop moves on to the next token.
                    iBeaconManager.startMonitoringBeaconsInRegion(new Region(token, token, null, null));
                } catch (RemoteException e) {
                    KLog.d(LOGTAG, "#Beacon beaconError: " + e.getMessage());
                }
                try {
                    iBeaconManager.startRangingBeaconsInRegion(new Region(token, token, null, null));
                } catch (RemoteException e) {
                    KLog.d(LOGTAG, "#Beacon beaconError: " + e.getMessage());
                }
            }
        }

        @Override
        public Context getApplicationContext() {
            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            getApplicationContext().unbindService(connection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
            return getApplicationContext().bindService(intent, connection, mode);
        }
    };

    private MonitorNotifier mMonitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {

            KLog.d(LOGTAG, "#Beacon enterRegion: " + region.getProximityUuid());

            // Region-level enter is action 0; didExitRegion below sends action 1, and
            // didDetermineStateForRegion only logs.
            sendRegionRequestToServer(region, 0);
        }

        @Override
        public void didExitRegion(Region region) {

            KLog.d(LOGTAG, "#Beacon exit region: " + region.getUniqueId());

            sendRegionRequestToServer(region, 1);
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            KLog.d(LOGTAG, "#Beacon state for region: " + region.getUniqueId());
        }
    };

    private RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {

            beaconSendRequests(iBeacons, region);
        }

    };

    /**
     * Works on a copy of the ranged collection, so the passes below iterate a stable list.
     */
    private void beaconSendRequests(Collection<IBeacon> iBeacons, Region region) {
        ArrayList<IBeacon> beacons = new ArrayList<>(iBeacons);

        for (IBeacon beacon : beacons) {
            String key = keyForBeacon(beacon);
            KLog.d(LOGTAG, "#Make Key " + key);
            /**
             * Enter beacons
             */
            if (!mEnterBeacons.containsKey(key)) {
                // An unknown key sends one enter request built from this beacon's own readings,
                // then is stored so later passes skip it.
                sendBeaconRequestToServer(beacon, region, 0);
                mEnterBeacons.put(key, beacon);

                mLastKnownIdentifier = region.getProximityUuid().toUpperCase();
                KLog.d(LOGTAG, "#Make send " + key);

            }
            /**
             * Exit beacons
             */
            if (beacon.getRssi() != 0) {
                // Only a sighting with a nonzero rssi clears a miss count; a listed beacon with
                // rssi 0 keeps counting toward removal.
                if (mExitBeacons.containsKey(key)) {
                    mExitBeacons.remove(key);
                }
            }
        }

        // A stored beacon missing from this pass starts a miss count at 0, and the loop below adds
        // one for each consecutive missed pass, so only a beacon missed in several passes in a row
        // is dropped and reported as entering again on its next sighting.
        try {
            Iterator it = mEnterBeacons.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry pairs = (HashMap.Entry) it.next();
                IBeacon storedBeacon = (IBeacon) pairs.getValue();
                // Each region is ranged in a pass of its own, so only its own beacons can be missing.
                if (!region.matchesIBeacon(storedBeacon)) {
                    continue;
                }
                String key = keyForBeacon(storedBeacon);
                boolean isActive = false;
                for (IBeacon beacon : beacons) {
                    // Keys are compared ignoring case.
                    if (key.equalsIgnoreCase(keyForBeacon(beacon))) {
                        isActive = true;
                        break;
                    }
                }

                if (!isActive) {
                    if (!mExitBeacons.containsKey(key)) {
                        mExitBeacons.put(key, 0);
                    }
                }

            }

            it = mExitBeacons.entrySet().iterator();

            while (it.hasNext()) {
                HashMap.Entry pairs = (HashMap.Entry) it.next();
                String beaconId = (String) pairs.getKey();
                IBeacon beacon = mEnterBeacons.get(beaconId);
                // Only this region's pass counts as a missed pass for its beacons.
                if (!region.matchesIBeacon(beacon)) {
                    continue;
                }

                // Counts below 2 are raised by one for this missed pass; a sighting with an rssi
                // removes the entry above.
                int current = (int) pairs.getValue();
                // Trace for a beacon absent from three passes in a row. On pass one it is put at 0
                // and then raised to 1; pass two raises it to 2; pass three sees 2 and removes it
                // from both maps. No exit request is sent for it.
                if (current >= 2) {
                    it.remove();
                    mEnterBeacons.remove(beaconId);
                } else {
                    if (current < 2) {
                        mExitBeacons.put(beaconId, current + 1);
                    }
                }

            }
        } catch (ConcurrentModificationException e) { }
    }

    /**
     * Joins UUID, major and minor with hyphens, so a beacon with major 7 and minor 3 gets a key
     * ending in "-7-3".
     */
    private String keyForBeacon(IBeacon beacon) {
        return beacon.getProximityUuid() + "-" + beacon.getMajor() + "-" + beacon.getMinor();
    }

    // Receives the range messages posted by sendRangeEvent
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                if (beaconEvent != null) {
                    Bundle bundle = msg.getData();
                    double rangeInMeter = bundle.getDouble("rangeInMeter");
                }
            }
        }
    };

    private void rangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
    }

    /**
     * An empty collection makes next() throw NoSuchElementException before any message is posted.
     */
    private void sendRangeEvent(Collection<IBeacon> iBeacons) {
        // only the first beacon in the collection is used
        KLog.d(LOGTAG, "#Beacon The first iBeacon I see is about " + iBeacons.iterator().next().getAccuracy() + " meters away.");

        double rangeInMeter = iBeacons.iterator().next().getAccuracy();

        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putDouble("rangeInMeter", rangeInMeter);

        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The region id comes from the region's upper-cased UUID, not the beacon's; accuracy,
     * proximity and rssi come from the beacon.
     */
    private void sendBeaconRequestToServer(IBeacon iBeacon, Region region, int action) {
        KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);

        requestBeaconRegion.setAccuracy((float) iBeacon.getAccuracy());
        requestBeaconRegion.setActionType(action);
        requestBeaconRegion.setMajor(iBeacon.getMajor());
        requestBeaconRegion.setMinor(iBeacon.getMinor());
        requestBeaconRegion.setProximity(iBeacon.getProximity());
        requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());
        requestBeaconRegion.setRssi(iBeacon.getRssi());

        requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);

        sendRequest(requestBeaconRegion, action);
    }

    /**
     * Region callbacks carry no signal readings, so only the action, major, minor and region id
     * are set; a null major or minor is sent as 0.
     */
    private void sendRegionRequestToServer(Region region, int action) {
        KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);

        requestBeaconRegion.setActionType(action);

        requestBeaconRegion.setMajor(region.getMajor() != null ? region.getMajor() : 0);
        requestBeaconRegion.setMinor(region.getMinor() != null ? region.getMinor() : 0);
        requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());

        requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);

        sendRequest(requestBeaconRegion, action);
    }

    private void sendRequest(KATRequestAdvertPayload payload, final int action) {
        // Posts to the base URL plus the collect-event path and expects a KATAdvert in return.
        KATRequest requestObject = new KATRequest(payload,
                KATEndPoints.baseURL(context) + KATEndPoints.COLLECT_EVENT_URL
                ,
                KATAdvert.class
        );

        // The API token is read when the request is built, so a later setApiToken affects only
        // later requests.
        KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

            @Override
            public void KATRequestSuccess(KATResponse response) {
                KATAdvert advert = (KATAdvert) response.responseObject;

                // hand the advert object to the response manager
                KATBackendResponseManager responseManager = new KATBackendResponseManager(getApplicationContext());
                // isApplicationOpen is read when the response arrives, so it may differ from the
                // state that was sent in the payload.
                responseManager.checkBackEndResponse(action,isApplicationOpen,advert,beaconEvent);
            }

            @Override
            public void KATRequestFailed(int responseCode, String errorMessage) {
            }
        });
        request.execute(requestObject);
    }

    /**
     * Adds one entry per stored beacon, so a UUID appears as many times as there are entered
     * beacons that share it, in HashMap order.
     */
    public ArrayList<String> getInsideRegions() {
        ArrayList<String> regions = new ArrayList<>();
        Iterator it = mEnterBeacons.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pairs = (HashMap.Entry) it.next();
            IBeacon beacon = (IBeacon) pairs.getValue();
            regions.add(beacon.getProximityUuid());
        }

        return regions;
    }

    private Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public void setFilter(int katFilter){
        // Writes a static field, so the filter is shared by everything that reads
        // KATConfiguration, not held by this instance.
        KATConfiguration.currentFilter = katFilter;
    }
}
