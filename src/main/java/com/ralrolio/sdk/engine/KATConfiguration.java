/*
 * Static state shared across the process; payloads read currentFilter when they are constructed.
 */
package com.ralrolio.sdk.engine;

public class KATConfiguration {

    /**
     * Set by KATBeaconManager.setFilter and sent with every later KATRequestAdvertPayload.
     */
    public static int currentFilter;
}
