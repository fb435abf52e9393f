/*
 * Matches iBeacons for IBeaconManager; uniqueId plays no part in matching.
 */
package com.ralrolio.sdk.beacon;

/**
 * The iBeacons to monitor or range: a null UUID, major or minor matches any.
 */
public class Region {

    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public boolean matchesIBeacon(IBeacon iBeacon) {
        // UUIDs compare ignoring case, so an upper-case id matches the lower-case form that
        // UUID.toString gives. The Integer fields unbox against the int getters, so they compare
        // by value, even for 1000.
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
                && (major == null || major == iBeacon.getMajor())
                && (minor == null || minor == iBeacon.getMinor());
    }
}
