package com.ralrolio.sdk.beacon;

import com.ralrolio.sdk.beacon.client.DataProviderException;

/**
 * One callback reports both outcomes, so check the exception argument before using the data.
 */
public interface IBeaconDataNotifier {
    /**
     * Called when IBeaconData is ready for a specific IBeacon. Or, if the call failed, the exception field will be populated.
     */
    public void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData iBeaconData, DataProviderException exception);
}
