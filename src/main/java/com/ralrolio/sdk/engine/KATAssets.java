/*
 * Filled only by deserialization, since it has no setter; url may be null.
 */
package com.ralrolio.sdk.engine;

/**
 * What the app shows when it is opened from an advert's notification.
 */
public class KATAssets {

    private String url;

    public String getUrl() {
        return url;
    }
}
