/*
 * Stand-in for Google Play services' ConnectionResult (see GeofencingApi for why): only the
 * members the SDK calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Always false; Play services answers true when a resolution exists.
     */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
