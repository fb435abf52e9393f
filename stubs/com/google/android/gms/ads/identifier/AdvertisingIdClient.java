/*
 * Stand-in for Google Play services' advertising id client. The id comes from the Play services
 * app on a device, an ad service that can't run here, so this gives one random UUID per process
 * as the device's id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString());

    /**
     * Ignores the context and never throws, unlike Play services, whose call can fail.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return DEVICE_INFO;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
