/*
 * Keeps one process-wide manager that binds callers to IBeaconService and turns each scan cycle
 * into monitoring and ranging callbacks. Once a connection comes up, the service is stored and
 * scanning starts unless stopScan came first. Calls to start and stop before that only set
 * scanStopped. The service calls onScanCycle from the main looper each cycle, and insideRegions
 * tracks entries and exits there. A notifier must be set before its first region is added, because
 * onScanCycle calls it without a null check.
 */
package com.ralrolio.sdk.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Binds consumers to IBeaconService, and turns its scan cycles into ranging and monitoring
 * callbacks for the regions started here.
 */
public class IBeaconManager {

    /**
     * A monitored region is left when no matching iBeacon has been seen for this long.
     */
    static final long EXIT_PERIOD = 10000;

    private static IBeaconManager instance = null;

    private final Context context;
    /**
     * Kept so that unBind can pass unbindService the same ServiceConnection that bind created.
     */
    private final HashMap<IBeaconConsumer, ServiceConnection> consumers = new HashMap<>();
    private final ArrayList<Region> monitoredRegions = new ArrayList<>();
    private final ArrayList<Region> rangedRegions = new ArrayList<>();

    /**
     * The monitored regions now inside, with the time a matching iBeacon was last seen.
     */
    private final HashMap<Region, Long> insideRegions = new HashMap<>();

    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;
    private IBeaconService service;
    /**
     * Remembers a stop requested before the service connected. It starts false, so the first
     * connection starts scanning.
     */
    private boolean scanStopped = false;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    private IBeaconManager(Context context) {
        this.context = context;
    }

    public void bind(final IBeaconConsumer consumer) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only for the in-process binder returned by IBeaconService.onBind.
                service = ((IBeaconService.LocalBinder) binder).getService();
                if (!scanStopped) {
                    service.startScanning();
                }
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        consumers.put(consumer, connection);
        consumer.bindService(new Intent(context, IBeaconService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBound(IBeaconConsumer consumer) {
        return consumers.containsKey(consumer);
    }

    public void unBind(IBeaconConsumer consumer) {
        consumer.unbindService(consumers.remove(consumer));
        if (service != null) {
            // scanStopped is left unchanged, so a later connection resumes scanning unless
            // stopScan was called.
            service.stopScanning();
            service = null;
        }
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    /**
     * Resumes the scan, at once or when the service connects.
     */
    public void startScan() throws RemoteException {
        scanStopped = false;
        if (service != null) {
            service.startScanning();
        }
    }

    /**
     * Pauses the scan, at once or when the service connects.
     */
    public void stopScan() throws RemoteException {
        scanStopped = true;
        if (service != null) {
            service.stopScanning();
        }
    }

    /**
     * Called by IBeaconService at the end of each scan cycle with the iBeacons heard in it.
     */
    void onScanCycle(Collection<IBeacon> iBeacons) {
        long now = SystemClock.elapsedRealtime();
        for (Region region : monitoredRegions) {
            // Region has no equals or hashCode, so a region is found in insideRegions only by the
            // same instance passed to startMonitoringBeaconsInRegion.
            Long lastSeen = insideRegions.get(region);
            if (!matching(region, iBeacons).isEmpty()) {
                insideRegions.put(region, now);
                // Enter fires only on the first matching cycle; later matching cycles just refresh
                // the time.
                if (lastSeen == null) {
                    monitorNotifier.didEnterRegion(region);
                    monitorNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
                }
            } else if (lastSeen != null && now - lastSeen >= EXIT_PERIOD) {
                // Example: with the last sighting at 1100 ms and cycles every 1100 ms, the gap at
                // 11000 ms is 9900 ms, so nothing happens. At 12100 ms the gap is 11000 ms, and
                // the region is left.
                insideRegions.remove(region);
                monitorNotifier.didExitRegion(region);
                monitorNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
            }
        }
        for (Region region : rangedRegions) {
            // Ranging fires every cycle, with an empty list when nothing matched.
            rangeNotifier.didRangeBeaconsInRegion(matching(region, iBeacons), region);
        }
    }

    private static ArrayList<IBeacon> matching(Region region, Collection<IBeacon> iBeacons) {
        ArrayList<IBeacon> matched = new ArrayList<>();
        for (IBeacon iBeacon : iBeacons) {
            if (region.matchesIBeacon(iBeacon)) {
                matched.add(iBeacon);
            }
        }
        return matched;
    }
}
