package com.ralrolio.sdk.beacon;

import java.util.Collection;

/**
 * region.major, region.minor, region.uuid : represent the region
 * iBeacon.major, iBeacon.minor, iBeacon.uuid: represent every new iBeacon you see!
 */
public interface RangeNotifier {
	/**
	 * Called with the iBeacons ranged in the region.
	 */
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
