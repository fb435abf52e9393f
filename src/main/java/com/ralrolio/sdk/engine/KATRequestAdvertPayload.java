/*
 * A plain data carrier: the sender creates it, calls the setters it needs and lets Gson write it,
 * together with the inherited advertId, as the JSON body. Unset numbers are sent as 0. An unset
 * regionId is left out, because new Gson() skips null fields.
 */
package com.ralrolio.sdk.engine;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ralrolio.sdk.network.KATRequestPayload;

/**
 * A beacon or geofence event posted to /collect/event/.
 */
public class KATRequestAdvertPayload extends KATRequestPayload {

    /**
     * The annotated names equal the field names; they keep the JSON keys fixed if a field is
     * renamed.
     */
    @SerializedName("accuracy")
    private float accuracy;
    @SerializedName("actionType")
    private int actionType;
    @SerializedName("major")
    private int major;
    @SerializedName("minor")
    private int minor;
    @SerializedName("proximity")
    private int proximity;
    @SerializedName("regionId")
    private String regionId;
    @SerializedName("rssi")
    private int rssi;
    @SerializedName("state")
    private int state;
    @SerializedName("filter")
    private int filter;

    public KATRequestAdvertPayload(Context mContext) {
        super(mContext);
        // The filter is copied here, so a setFilter after construction does not change this
        // payload. For example, a payload built before setFilter(5) still carries the old filter.
        filter = KATConfiguration.currentFilter;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setState(int state) {
        this.state = state;
    }
}
