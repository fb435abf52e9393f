/*
 * Runs the BLE scan behind IBeaconManager and divides it into cycles of SCAN_PERIOD ms. The scan
 * callback parses each record and keeps the latest iBeacon per device address. endOfCycle runs on
 * the main looper: it swaps that map out, reschedules itself and hands the batch to the manager
 * singleton. startScanning and stopScanning are reached through LocalBinder, and each registers or
 * cancels both the radio callback and the pending cycle.
 */
package com.ralrolio.sdk.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The scan service that IBeaconManager binds: while scanning it runs a BLE scan and, at the end
 * of each scan cycle, hands the iBeacons heard in it to the manager on the main thread.
 */
public class IBeaconService extends Service {

    static final long SCAN_PERIOD = 1100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The iBeacons heard in this cycle, keyed by device address.
     */
    private final HashMap<String, IBeacon> cycleBeacons = new HashMap<>();

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);
            if (iBeacon != null) {
                // Scan results may arrive on a different thread from endOfCycle, which runs on the
                // main looper, so both touch the map only under its lock.
                synchronized (cycleBeacons) {
                    cycleBeacons.put(device.getAddress(), iBeacon);
                }
            }
        }
    };

    private final Runnable endOfCycle = new Runnable() {
        @Override
        public void run() {
            ArrayList<IBeacon> beacons;
            synchronized (cycleBeacons) {
                beacons = new ArrayList<>(cycleBeacons.values());
                cycleBeacons.clear();
            }
            // Reposting before the hand-off lets a stopScanning called from within onScanCycle
            // cancel the next cycle.
            handler.postDelayed(this, SCAN_PERIOD);
            IBeaconManager.getInstanceForApplication(IBeaconService.this).onScanCycle(beacons);
        }
    };

    public class LocalBinder extends Binder {
        IBeaconService getService() {
            return IBeaconService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    void startScanning() {
        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
        // Removing the pending cycle first stops repeated starts from stacking a second cycle in
        // each period, and it restarts the timer.
        handler.removeCallbacks(endOfCycle);
        handler.postDelayed(endOfCycle, SCAN_PERIOD);
    }

    void stopScanning() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        handler.removeCallbacks(endOfCycle);
        synchronized (cycleBeacons) {
            cycleBeacons.clear();
        }
    }
}
