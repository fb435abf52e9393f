/*
 * Exactly one method runs per finished request, chosen by whether KATPostReqAsync built a
 * response.
 */
package com.ralrolio.sdk.network;

/**
 * Called on the main thread once a KATPostReqAsync request has finished.
 */
public interface KATRequestDone {
    public void KATRequestSuccess(KATResponse response);

    /**
     * responseCode is the HTTP status, or -1 when no response came back.
     */
    public void KATRequestFailed(int responseCode, String errorMessage);
}
