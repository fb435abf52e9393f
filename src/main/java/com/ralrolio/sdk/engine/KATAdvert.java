/*
 * Has no setters or constructor, so its fields are filled only by deserialization such as Gson's.
 * Fields absent from the JSON stay null.
 */
package com.ralrolio.sdk.engine;

/**
 * The backend's answer to an event posted to /collect/event/.
 */
public class KATAdvert {

    private String title;
    private String message;
    private KATAssets assets;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public KATAssets getAssets() {
        return assets;
    }
}
