/*
 * Every payload carries advertId, read once here in the constructor. Gson writes this superclass
 * field together with a subclass's own fields, and leaves it out while it is null.
 */
package com.ralrolio.sdk.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ralrolio.sdk.utils.KATSharedPreferences;

/**
 * Fields common to every payload sent to the backend.
 */
public class KATRequestPayload {

    /**
     * The device's advertising id, as saved by KATSystemInformation.initSettings; null until then.
     */
    @SerializedName("advertId")
    private String advertId;

    public KATRequestPayload(Context context) {
        advertId = KATSharedPreferences.getAdvertId(context);
    }
}
