/*
 * Created by KATPostReqAsync on success; receivers cast responseObject to the type they requested.
 */
package com.ralrolio.sdk.network;

public class KATResponse {

    /**
     * The body parsed into the request's expectedClass, or null for an empty body.
     */
    public Object responseObject;
}
