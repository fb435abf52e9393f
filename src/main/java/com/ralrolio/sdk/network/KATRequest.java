/*
 * Holds one request's payload, target URL and expected reply class; the static sslPinning flag
 * decides whether KATEndPoints.baseURL may use a stored URL.
 */
package com.ralrolio.sdk.network;

public class KATRequest {

    private static final String LOGTAG = KATPostReqAsync.class.getSimpleName();

    public final Object payloadObject;
    public final String url;
    public final Class expectedClass;
    public static Boolean sslPinning = false;

    public KATRequest(Object payloadObject, String url, Class expectedClass) {
        this.payloadObject = payloadObject;
        this.url = url;
        this.expectedClass = expectedClass;
    }
}
