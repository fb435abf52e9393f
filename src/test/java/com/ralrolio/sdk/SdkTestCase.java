/*
 * Per-test setup for the SDK's Robolectric tests. startBackend resets shared state, starts a
 * BackendServer and saves its URL as the service URL, and stopBackend stops the server. Subclasses
 * collect adverts through event. For results that cross threads they use waitFor, which alternates
 * real sleeps with main-looper idling.
 */
package com.ralrolio.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.ralrolio.sdk.beacon.IBeaconManager;
import com.ralrolio.sdk.beacon.KATBeaconManager;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test on a new application, with the SDK pointed at the backend stand-in and the
 * process-wide singletons that a new process would not have cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected static final String TOKEN = "token-1";

    protected Application app;
    protected BackendServer backend;
    /**
     * CopyOnWriteArrayList lets waitFor conditions read the list while callbacks add to it.
     */
    protected final List<KATAdvert> adverts = new CopyOnWriteArrayList<>();
    protected final KATEvent event = (action, advert) -> adverts.add(advert);

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // JUnit runs this superclass @Before before a subclass's own, so the singletons are null
        // when a subclass first calls getInstance, and they are rebuilt around the new
        // application.
        clearStatic(KATBeaconManager.class, "instance");
        clearStatic(IBeaconManager.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        LocationServices.GeofencingApi = new GeofencingApi();
        backend = new BackendServer(0, "src/test/resources/adverts.json");
        KATSharedPreferences.saveServiceURL(app, backend.baseURL());
        KATRequest.sslPinning = true;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * The field must be static, because the target object is null; setAccessible opens private
     * fields.
     */
    protected static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper while requests go to the backend and back, for up to five seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of at least 10 ms each, about five seconds, and stops early once
        // the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sleeping lets other threads make progress; idle then runs main-looper tasks already due,
     * without moving the looper's clock.
     */
    protected static void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
