/*
 * Checks, under Robolectric and the helpers of SdkTestCase, that checkBackEndResponse hands an
 * advert to the event and the advert store when its second argument is true, and to a notification
 * and the notification store when it is false, and that a null advert stores and shows nothing. It
 * also checks that the advert id is saved only while enabled, and how the settings getters default
 * and raise small values.
 */
package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.ralrolio.sdk.SdkTestCase;
import com.ralrolio.sdk.utils.KATSharedPreferences;
import com.ralrolio.sdk.utils.KATSystemInformation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KATBackendResponseManagerTest extends SdkTestCase {

    /**
     * Gson's fromJson reads leniently, so the unquoted names and single quotes are accepted; the
     * title 'Sale' and the assets url are what the tests compare against.
     */
    private final KATAdvert advert = new Gson().fromJson(
            "{title: 'Sale', message: 'Ten off', assets: {url: 'https://shop.example/sale'}}", KATAdvert.class);

    private List<Notification> notifications() {
        // Reads every notification posted so far from Robolectric's shadow of the
        // NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void advertGoesToTheEventWhileOpenAndToANotificationWhileClosed() {
        KATBackendResponseManager manager = new KATBackendResponseManager(app);

        manager.checkBackEndResponse(0, true, advert, event);
        assertEquals(List.of(advert), adverts);
        assertEquals("Sale", KATSharedPreferences.getAdvertResponse(app).getTitle());
        assertTrue(notifications().isEmpty());
        assertNull(KATSharedPreferences.getNotiResponse(app));

        // With false, the same advert becomes a notification titled from its title, and its
        // assets, url included, are saved as the notification response; the event is null here and
        // not needed.
        manager.checkBackEndResponse(1, false, advert, null);
        assertEquals("Sale", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://shop.example/sale", KATSharedPreferences.getNotiResponse(app).getUrl());
    }

    @Test
    public void noAdvertStoresAndShowsNothing() {
        new KATBackendResponseManager(app).checkBackEndResponse(0, false, null, event);

        assertNull(KATSharedPreferences.getAdvertResponse(app));
        assertTrue(notifications().isEmpty());
        assertTrue(adverts.isEmpty());
    }

    @Test
    public void advertIdIsSavedOnlyWhileEnabled() throws Exception {
        KATSharedPreferences.saveAdvertIdEnabled(app, false);
        KATSystemInformation.initSettings(app);
        settle(KATSystemInformation.advertIdDelay());
        assertNull(KATSharedPreferences.getAdvertId(app));

        KATSharedPreferences.saveAdvertIdEnabled(app, true);
        KATSystemInformation.initSettings(app);
        // The id is saved some time after initSettings, so the test polls instead of checking at
        // once.
        waitFor(() -> KATSharedPreferences.getAdvertId(app) != null);
    }

    @Test
    public void settingsReadBackAsDocumented() {
        assertEquals(300, KATSharedPreferences.getScanInterval(app));
        KATSharedPreferences.saveScanInterval(app, 5);
        // Saving 5 reads back 20 while 45 reads back 45, so a small interval is raised to 20;
        // before any save the getter gives 300.
        assertEquals(20, KATSharedPreferences.getScanInterval(app));
        KATSharedPreferences.saveScanInterval(app, 45);
        assertEquals(45, KATSharedPreferences.getScanInterval(app));
        // Dates never saved read back as the epoch, time 0.
        assertEquals(0, KATSharedPreferences.getLastConfigUpdateDate(app).getTime());
        assertEquals(0, KATSharedPreferences.getLastAudienceUpdateDate(app).getTime());

        KATSharedPreferences.saveAudienceResponse(app, new Gson().fromJson("[{identifier: 'home', radius: 100}]", ArrayList.class));
        // Gson turns untyped JSON objects into LinkedTreeMap and every number into Double, hence
        // the cast and the 100.0.
        LinkedTreeMap geofence = (LinkedTreeMap) KATSharedPreferences.getAudienceResponse(app).get(0);
        assertEquals(100.0, geofence.get("radius"));

        KATSharedPreferences.saveAdvertResponse(app, advert);
        KATSharedPreferences.saveNotiResponse(app, advert.getAssets());
        // removeResponse clears the advert response but leaves the notification response in place.
        KATSharedPreferences.removeResponse(app);
        assertNull(KATSharedPreferences.getAdvertResponse(app));
        assertEquals("https://shop.example/sale", KATSharedPreferences.getNotiResponse(app).getUrl());
    }
}
