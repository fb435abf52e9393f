/*
 * Tests KATBeaconManager over a bound IBeaconService by playing scan cycles. pass builds one
 * record per minor under BEACON_UUID with major 7, gives each record to every registered scan
 * callback, then advances the main looper by one SCAN_PERIOD so that one cycle closes. Backend
 * events are told apart by major: 7 for sightings, and 0 for region enter and exit. Results that
 * need an HTTP round trip go through waitFor, while inside-region state is read right after a
 * pass.
 */
package com.ralrolio.sdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.ralrolio.sdk.SdkTestCase;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KATBeaconManagerTest extends SdkTestCase {

    private static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private KATBeaconManager manager;

    @Before
    public void bindBeacons() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IBeaconService.class),
                Robolectric.buildService(IBeaconService.class).create().get().onBind(null));
        manager = KATBeaconManager.getInstance(app);
        // BEACON_UUID is bound in upper case, next to two random UUIDs that are never heard;
        // regionId is expected back in this upper-case form.
        manager.bindBeacons(new ArrayList<>(List.of(BEACON_UUID.toUpperCase(), UUID.randomUUID().toString(), UUID.randomUUID().toString())), TOKEN, event);
        // Runs the work that binding queued on the main looper before any pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays one scan cycle in which the radio hears the beacons of these minors. */
    private void pass(int... minors) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (int minor : minors) {
                UUID uuid = UUID.fromString(BEACON_UUID);
                byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                        .putShort((short) 7).putShort((short) minor).put((byte) -59).array();
                // rssi -65 against tx power -59 gives 10^(6/20), about 2.0 m, hence
                // PROXIMITY_NEAR. The address ends in the minor, so beacons with different minors
                // stay separate within a cycle.
                callback.onLeScan(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", minor)), -65, record);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IBeaconService.SCAN_PERIOD));
    }

    private List<JsonObject> events(int major) {
        return backend.events.stream().filter(e -> e.get("major").getAsInt() == major).collect(Collectors.toList());
    }

    @Test
    public void sightingIsPostedOnceAndItsAdvertReachesTheEvent() throws Exception {
        pass(1);
        pass(1);
        // Two passes give one sighting event; the two adverts answer that sighting and the region
        // enter event.
        waitFor(() -> events(7).size() == 1 && adverts.size() == 2);

        JsonObject sighting = events(7).get(0);
        assertEquals(TOKEN, sighting.get("token").getAsString());
        assertEquals(0, sighting.get("actionType").getAsInt());
        assertEquals(1, sighting.get("minor").getAsInt());
        assertEquals(-65, sighting.get("rssi").getAsInt());
        assertEquals(IBeacon.PROXIMITY_NEAR, sighting.get("proximity").getAsInt());
        assertEquals(BEACON_UUID.toUpperCase(), sighting.get("regionId").getAsString());
        assertEquals(2, sighting.get("state").getAsInt());
        assertEquals("Welcome", adverts.get(0).getTitle());
    }

    @Test
    public void regionEnterAndExitArePosted() throws Exception {
        pass(1);
        // The enter comes at the end of the first pass. Idling EXIT_PERIOD + SCAN_PERIOD = 11100
        // ms runs ten more empty cycles, and the tenth, 11000 ms after the sighting, brings the
        // exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IBeaconManager.EXIT_PERIOD + IBeaconService.SCAN_PERIOD));
        waitFor(() -> events(0).size() == 2);

        assertEquals(0, events(0).get(0).get("actionType").getAsInt());
        assertEquals(1, events(0).get(1).get("actionType").getAsInt());
        assertEquals(0, events(0).get(1).get("minor").getAsInt());
    }

    @Test
    public void beaconIsDroppedOnlyAfterConsecutiveMissedPasses() throws Exception {
        // Minor 1 is missed once at pass two and kept. It is then missed at passes four to six and
        // dropped, so its return at pass seven is a new sighting. Minor 1 is therefore posted
        // twice, and minor 2, heard throughout, once.
        pass(1, 2);
        pass(2);
        pass(1, 2);
        pass(2);
        pass(2);
        pass(2);
        pass(1, 2);
        waitFor(() -> events(7).size() >= 3);
        // The extra wait lets any further posts arrive, so an unexpected fourth event would fail
        // the list check.
        settle(300);

        // Sorted because the requests may finish in any order.
        assertEquals(List.of(1, 1, 2), events(7).stream().map(e -> e.get("minor").getAsInt()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void noSightingIsHandledWhileStopped() {
        manager.stop();
        pass(1);
        assertTrue(manager.getInsideRegions().isEmpty());

        manager.start();
        pass(1);
        assertEquals(1, manager.getInsideRegions().size());
    }

    @Test
    public void unbindBeaconsUnbindsAndNoBleBindsNothing() throws Exception {
        manager.unbindBeacons();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        int bound = shadowOf(app).getBoundServiceConnections().size();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        clearStatic(KATBeaconManager.class, "instance");
        clearStatic(IBeaconManager.class, "instance");
        KATBeaconManager.getInstance(app).bindBeacons(new ArrayList<>(List.of(BEACON_UUID)), TOKEN, event);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void stateTellsTheRegionsInside() {
        pass(1, 2);

        // Inside regions carry the lower-case form that UUID.toString gives, while the last known
        // region keeps the upper-case id passed to bindBeacons.
        assertEquals(List.of(BEACON_UUID, BEACON_UUID), manager.getInsideRegions());
        assertEquals(BEACON_UUID.toUpperCase(), manager.getLastKnownRegion());
    }

    @Test
    public void filterIsSentWithLaterEvents() throws Exception {
        manager.setFilter(5);
        pass(1);
        // One pass posts two events, region enter and sighting, and both carry the filter.
        waitFor(() -> backend.events.size() == 2);

        assertTrue(backend.events.stream().allMatch(e -> e.get("filter").getAsInt() == 5));
    }

    @Test
    public void recordWithoutIBeaconFrameGivesNoBeacon() {
        // The record is only 12 bytes, below the 26 the search needs, so no offset is tried even
        // though the frame header is present.
        assertNull(IBeacon.fromScanData(new byte[]{2, 1, 6, 7, (byte) 0xff, 0x4c, 0, 2, 0x15, 1, 2, 3}, -60));
    }
}
