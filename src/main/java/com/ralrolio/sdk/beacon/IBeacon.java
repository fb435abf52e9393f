/*
 * Parses one BLE scan record into an immutable iBeacon reading, built only through fromScanData,
 * which IBeaconService calls for each advertisement. Region matches on its UUID, major and minor,
 * and getProximity sorts getAccuracy's distance into the PROXIMITY constants.
 */
package com.ralrolio.sdk.beacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One iBeacon, as heard in one BLE advertisement.
 */
public class IBeacon {

    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Returns null when the scan record holds no iBeacon frame: manufacturer data (AD type 0xFF)
     * of company 0x004C starting 0x02 0x15, then a 16-byte UUID, major and minor big-endian and
     * the signed tx power, the rssi expected at one metre.
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi) {
        // Every offset is tried and the first match wins. The 26 is the five header bytes plus the
        // 21-byte frame, so a record shorter than 26 bytes gives null.
        for (int i = 0; i + 26 <= scanData.length; i++) {
            if (scanData[i] == (byte) 0xff && scanData[i + 1] == 0x4c && scanData[i + 2] == 0x00
                    && scanData[i + 3] == 0x02 && scanData[i + 4] == 0x15) {
                ByteBuffer frame = ByteBuffer.wrap(scanData, i + 5, 21);
                String uuid = new UUID(frame.getLong(), frame.getLong()).toString();
                // Masking with 0xffff reads major and minor as unsigned values (short -1 becomes
                // 65535). Tx power stays a signed byte, for example -59.
                return new IBeacon(uuid, frame.getShort() & 0xffff, frame.getShort() & 0xffff, frame.get(), rssi);
            }
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The distance in metres by free-space path loss from the tx power, or -1 without an rssi.
     */
    public double getAccuracy() {
        if (rssi == 0) {
            return -1.0;
        }
        // Example: tx power -59 and rssi -65 give 10^(6/20), about 2.0 m, which is NEAR. An rssi
        // above -53 falls under 0.5 m, IMMEDIATE, and -72 or below reaches 4 m or more, FAR.
        return Math.pow(10, (txPower - rssi) / 20.0);
    }

    public int getProximity() {
        double accuracy = getAccuracy();
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        } else if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        } else if (accuracy < 4) {
            return PROXIMITY_NEAR;
        }
        return PROXIMITY_FAR;
    }
}
