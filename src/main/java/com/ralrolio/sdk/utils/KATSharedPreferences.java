/*
 * Gives static get and save methods over shared SDK settings, and each call reopens the
 * preferences file. Plain values are stored as strings, booleans, ints and longs. Config,
 * audience, advert and asset objects are stored as Gson JSON strings and parsed back on read. Each
 * getter falls back to a fixed default, or to null, when its key has never been written.
 */
package com.ralrolio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATAssets;

import java.util.ArrayList;
import java.util.Date;

/**
 * All values live in one preferences file named by DOMAIN, opened in MODE_PRIVATE. Writes use
 * apply(), so they reach disk asynchronously, while reads in the same process see the new value at
 * once.
 */
public class KATSharedPreferences {

    /**
     * The file name; if it changes, every stored value is read from a new, empty file.
     */
    protected static final String DOMAIN = "com.glimr.sdk.v2";
    /**
     * Each key string below names one stored value, and renaming a key makes earlier saved data
     * unreachable.
     */
    protected static final String KAT_CONFIG_RESPONSE = "KatConfigString";
    protected static final String KAT_ADVERT_RESPONSE = "KatAdvertString";
    /**
     * Holds the KATAssets JSON written by saveNotiResponse, despite the constant's name.
     */
    protected static final String KAT_SHOW_ON_NOTI_LAUNCH = "KatAssetString";
    /**
     * Holds the API token that KATGeofenceManager saves and that KATGeofenceIntentService reads
     * when it posts on its own.
     */
    protected static final String KAT_ENTRY = "KatEntryString";
    protected static final String KAT_SERVICE_URL = "KatServiceURLString";
    protected static final String KAT_ADVERT_ID = "KatAdvertIdString";
    protected static final String KAT_SSL_PINNING_ENABLED = "KatSSLPinningEnabledBoolean";
    protected static final String KAT_ADVERT_ID_ENABLED = "KatAdvertIdEnabledBoolean";
    protected static final String KAT_LAST_CONFIG_UPDATE = "KatLastConfigUpdate";
    protected static final String KAT_SCAN_INTERVAL = "KatScanInterval";
    protected static final String KAT_LAST_AUDIENCE_UPDATE = "KatLastAudienceUpdate";
    protected static final String KAT_AUDIENCE_RESPONSE = "KatAudienceResponse";

    /**
     * Returns null when nothing is saved, and KATEndPoints.baseURL then uses its constant.
     */
    public static String getServiceURL(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        return settings.getString(KAT_SERVICE_URL, null);
    }

    public static void saveServiceURL(Context context, String entry) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        settings.edit().putString(KAT_SERVICE_URL, entry).apply();
    }

    public static ArrayList getAudienceResponse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        String katAudience = settings.getString(KAT_AUDIENCE_RESPONSE, null);
        Gson gson = new Gson();
        // A missing key yields null, because Gson returns null for null input. Elements come back
        // as generic Gson types, such as LinkedTreeMap for objects and Double for numbers.
        return gson.fromJson(katAudience, ArrayList.class);
    }

    public static void saveAudienceResponse(Context context, ArrayList katAudience) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Saving null stores the JSON text "null", which reads back as null.
        String json = gson.toJson(katAudience);
        settings.edit().putString(KAT_AUDIENCE_RESPONSE, json).apply();
    }

    public static Boolean getAdvertIdEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Unset means enabled.
        return settings.getBoolean(KAT_ADVERT_ID_ENABLED, true);
    }

    public static void saveAdvertIdEnabled(Context context, Boolean entry) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        settings.edit().putBoolean(KAT_ADVERT_ID_ENABLED, entry).apply();
    }

    public static Boolean getSSLPinning(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Unset means disabled. This stored flag is separate from the static
        // KATRequest.sslPinning, and this class never sets that field.
        return settings.getBoolean(KAT_SSL_PINNING_ENABLED, false);
    }

    public static void saveSSLPinning(Context context, Boolean sslpinning) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        settings.edit().putBoolean(KAT_SSL_PINNING_ENABLED, sslpinning).apply();
    }

    public static int getScanInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        int entry = settings.getInt(KAT_SCAN_INTERVAL, 300);
        // Unset gives 300, and stored values are raised to at least 20; for example, a saved 5
        // reads back as 20 and a saved 600 reads back as 600.
        return Math.max(entry, 20);
    }

    public static void saveScanInterval(Context context, int scanInterval) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // The value is stored as given; the lower bound is applied only on read.
        settings.edit().putInt(KAT_SCAN_INTERVAL, scanInterval).apply();
    }

    public static Date getLastConfigUpdateDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Unset gives Date(0), the epoch, which is earlier than any real update time.
        return new Date(settings.getLong(KAT_LAST_CONFIG_UPDATE, 0));
    }

    public static void setLastConfigUpdateDate(Context context, Date entry) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Stores epoch milliseconds; a null entry throws NullPointerException before anything is
        // written.
        settings.edit().putLong(KAT_LAST_CONFIG_UPDATE, entry.getTime()).apply();
    }

    public static Date getLastAudienceUpdateDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Unset gives Date(0), as with the config date.
        return new Date(settings.getLong(KAT_LAST_AUDIENCE_UPDATE, 0));
    }

    public static void setLastAudienceUpdateDate(Context context, Date entry) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Stores epoch milliseconds; a null entry throws NullPointerException.
        settings.edit().putLong(KAT_LAST_AUDIENCE_UPDATE, entry.getTime()).apply();
    }

    public static String getAdvertId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Returns null until an id has been saved.
        return settings.getString(KAT_ADVERT_ID, null);
    }

    public static void saveAdvertId(Context context, String entry) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        settings.edit().putString(KAT_ADVERT_ID, entry).apply();
    }

    public static String getEntry(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Returns null until a KATGeofenceManager has been constructed in some run.
        return settings.getString(KAT_ENTRY, null);
    }

    public static void saveEntry(Context context, String entry) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        settings.edit().putString(KAT_ENTRY, entry).apply();
    }

    public static ArrayList getConfigResponse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        String katConfig = settings.getString(KAT_CONFIG_RESPONSE, null);
        Gson gson = new Gson();
        // Parsed the same way as the audience list, so the elements are generic maps and Doubles,
        // or null if nothing is saved.
        return gson.fromJson(katConfig, ArrayList.class);
    }

    public static void saveConfigResponse(Context context, ArrayList katConfig) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(katConfig);
        settings.edit().putString(KAT_CONFIG_RESPONSE, json).apply();
    }

    public static void saveAdvertResponse(Context context, KATAdvert katAdvert) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Gson serializes the KATAdvert fields by reflection, and getAdvertResponse rebuilds the
        // object from them.
        String json = gson.toJson(katAdvert);
        settings.edit().putString(KAT_ADVERT_RESPONSE, json).apply();
    }

    public static KATAdvert getAdvertResponse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        String katAdv = settings.getString(KAT_ADVERT_RESPONSE, null);
        Gson gson = new Gson();
        // Returns null when no advert is saved or after removeResponse.
        return gson.fromJson(katAdv, KATAdvert.class);
    }

    public static void removeResponse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Removes only the advert key; the assets, config and all other values stay.
        settings.edit().remove(KAT_ADVERT_RESPONSE).apply();
    }

    public static void saveNotiResponse(Context context, KATAssets katAssets) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(katAssets);
        settings.edit().putString(KAT_SHOW_ON_NOTI_LAUNCH, json).apply();
    }

    public static KATAssets getNotiResponse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        String katAssets = settings.getString(KAT_SHOW_ON_NOTI_LAUNCH, null);
        Gson gson = new Gson();
        // Returns null when nothing is saved or after removeAssetsResponse.
        return gson.fromJson(katAssets, KATAssets.class);
    }

    public static void removeAssetsResponse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KATSharedPreferences.DOMAIN, Context.MODE_PRIVATE);
        // Removes only the assets key written by saveNotiResponse.
        settings.edit().remove(KAT_SHOW_ON_NOTI_LAUNCH).apply();
    }
}
