/*
 * Runs the SDK end to end in Robolectric. It points the SDK at a local BackendServer, makes the
 * scan service bindable, and plays beacon advertisements by calling the registered scan callbacks
 * directly. runFor then closes each 1100 ms scan cycle on the main looper and waits in real time
 * for HTTP replies. After the beacon phase, geofences are loaded and moveTo runs the services that
 * each move starts. The service URL and the binder must be in place before bindBeacons is called.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import backend.BackendServer;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.ralrolio.sdk.beacon.IBeaconService;
import com.ralrolio.sdk.beacon.KATBeaconManager;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.geofence.KATGeofenceIntentService;
import com.ralrolio.sdk.geofence.KATGeofenceManager;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK: mvn test -Pexample. Robolectric plays the device (its Bluetooth radio,
 * the services Android starts) and the backend stand-in plays the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private static final String SHOP = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String DOOR = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(0, "example/adverts.json");
        KATSharedPreferences.saveServiceURL(app, backend.baseURL());
        KATRequest.sslPinning = true;
        KATEvent event = (action, advert) -> System.out.println(
                "app got advert for action " + action + ": " + advert.getTitle() + " - " + advert.getMessage());

        // The device has BLE, and binding the scan service reaches it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // bindService hands this LocalBinder, taken from a created IBeaconService, to its
        // connection, so the cast in IBeaconManager succeeds and scanning starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IBeaconService.class),
                Robolectric.buildService(IBeaconService.class).create().get().onBind(null));

        KATBeaconManager beacons = KATBeaconManager.getInstance(app);
        beacons.bindBeacons(new ArrayList<>(List.of(SHOP, DOOR)), "demo-token", event);
        for (int pass = 0; pass < 3; pass++) {
            // Minors 1 and 2 become different device addresses, so IBeaconService keeps both
            // beacons in one cycle instead of one replacing the other.
            hear(SHOP, 1);
            hear(DOOR, 2);
            runFor(1100);
        }
        // The door's beacon is gone: it is dropped, and after ten seconds its region is left.
        for (int pass = 0; pass < 12; pass++) {
            hear(SHOP, 1);
            // With cycles 1100 ms apart, the door's gap reaches 9900 ms after nine empty cycles,
            // which is still under EXIT_PERIOD. After the tenth it reaches 11000 ms, and the
            // region is left then.
            runFor(1100);
        }
        System.out.println("inside " + beacons.getInsideRegions() + ", last region " + beacons.getLastKnownRegion());

        KATGeofenceManager geofences = new KATGeofenceManager(app, event, "demo-token");
        // Gson's fromJson accepts unquoted names and single quotes. With the raw ArrayList type it
        // yields a list of maps whose numbers are Doubles.
        geofences.updateGeofences(new Gson().fromJson("[{identifier: 'mall', latitude: 52.370, longitude: 4.890, radius: 150.0},"
                + " {identifier: 'station', latitude: 52.379, longitude: 4.900, radius: 150.0}]", ArrayList.class));
        moveTo(52.370, 4.890);
        moveTo(52.400, 4.950);

        System.out.println("the backend saw " + backend.events.size() + " events");
        backend.stop();
    }

    /** The radio hears one advertisement of an iBeacon with major 1. */
    private void hear(String uuid, int minor) {
        UUID id = UUID.fromString(uuid);
        // The record is 30 bytes. The nine-byte prefix puts 0xff at index 4, so fromScanData
        // matches at i = 4 (4 + 26 = 30). Then come the 16-byte UUID, major 1, the minor and tx
        // power -59, all big-endian as ByteBuffer writes by default.
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) minor).put((byte) -59).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Against tx power -59, rssi -70 gives 10^(11/20), about 3.5 m, which getProximity
            // rates PROXIMITY_NEAR.
            callback.onLeScan(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", minor)), -70, record);
        }
    }

    /** Play services moves the device, and Android runs the service its intents start. */
    private void moveTo(double latitude, double longitude) throws Exception {
        LocationServices.GeofencingApi.setDeviceLocation(app, latitude, longitude);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(KATGeofenceIntentService.class, intent).create().handleIntent();
        }
        runFor(500);
    }

    /** Lets time pass on the main thread while requests go to the backend and back. */
    private void runFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // idleFor does not wait in real time, so twenty 10 ms sleeps give background HTTP work
        // time to finish, and each idle runs what that work posted to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
