/*
 * Builds the backend base address. A stored service URL is used only when KATRequest.sslPinning is
 * true and the URL contains the expected domain; a missing URL, any other URL or any exception
 * gives BASE_URL.
 */
package com.ralrolio.sdk.network;

import android.content.Context;

import com.ralrolio.sdk.utils.KATSharedPreferences;

public class KATEndPoints {

    protected static final String BASE_URL = "https://api.geo-sdk.example/v2";

    public static final String COLLECT_EVENT_URL = "/collect/event/";
    public static final String COLLECT_ACTION_URL = "/collect/action/";
    public static final String CONFIG_URL = "/config/";
    public static final String AUDIENCE_URL = "/audience/";

    public static String fallbackURL() {
        return BASE_URL;
    }

    public static String baseURL(Context context) {
        try {

            String serviceURL =
                    KATSharedPreferences.getServiceURL(context);
            if (serviceURL == null) {
                return BASE_URL;
            } else if (KATRequest.sslPinning && serviceURL.contains("geo-sdk.example")){
                return serviceURL;
            } else {
                return BASE_URL;
            }
        } catch (Exception e) {
            return  BASE_URL;
        }
    }
}
