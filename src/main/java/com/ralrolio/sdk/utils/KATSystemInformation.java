/*
 * Loads the advertising id in the background, and gives the fixed wait the request path uses for
 * it.
 */
package com.ralrolio.sdk.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class KATSystemInformation {

    private static final String LOGTAG = KATSystemInformation.class.getSimpleName();

    /**
     * Reads the advertising id on a background thread and saves it, while the id is enabled.
     */
    public static void initSettings(final Context context) {
        if (!KATSharedPreferences.getAdvertIdEnabled(context)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread. On failure
                    // the error is only logged and the stored id stays unchanged.
                    KATSharedPreferences.saveAdvertId(context, AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    KLog.e(LOGTAG, "Advertising id unavailable: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Milliseconds that the background request path waits for initSettings to save the id.
     */
    public static long advertIdDelay() {
        // This is a fixed wait, not a signal, so the id may still be missing after it.
        return 500;
    }
}
