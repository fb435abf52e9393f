/*
 * Checks the outcomes of KATPostReqAsync against the local backend, how KATEndPoints.baseURL picks
 * between a stored service URL and the fallback depending on KATRequest.sslPinning, and the JSON
 * that Gson makes of KATRequestConcludePayload.
 */
package com.ralrolio.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrolio.sdk.SdkTestCase;
import com.ralrolio.sdk.audience.KATRequestConcludePayload;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATRequestAdvertPayload;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class KATRequestTest extends SdkTestCase {

    @Test
    public void refusedAndFailedRequestsEndInRequestFailed() throws Exception {
        // The callbacks may run on another thread than the one waitFor reads from, hence the
        // copy-on-write list.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        KATRequestDone done = new KATRequestDone() {
            @Override
            public void KATRequestSuccess(KATResponse response) {
                codes.add(200);
            }

            @Override
            public void KATRequestFailed(int responseCode, String errorMessage) {
                codes.add(responseCode);
            }
        };
        KATRequest request = new KATRequest(new KATRequestAdvertPayload(app),
                KATEndPoints.baseURL(app) + KATEndPoints.COLLECT_EVENT_URL, KATAdvert.class);

        // BackendServer answers 401 only when the token header is missing, so with no token
        // KATRequestFailed gets 401.
        new KATPostReqAsync(null, done).execute(request);
        waitFor(() -> codes.size() == 1);
        backend.stop();
        // With the server stopped the connection fails, and the code passed on is -1 rather than
        // an HTTP status.
        new KATPostReqAsync(TOKEN, done).execute(request);
        waitFor(() -> codes.size() == 2);

        assertEquals(List.of(401, -1), codes);
        // The refused request returns before BackendServer records it, so events stays empty.
        assertTrue(backend.events.isEmpty());
    }

    @Test
    public void baseURLTakesAStoredURLOfTheSdkDomainOnlyWhilePinned() {
        String stored = backend.baseURL();
        // While pinned, the stored backend URL is returned as it is.
        assertEquals(stored, KATEndPoints.baseURL(app));

        KATRequest.sslPinning = false;
        // With pinning off, the fallback wins even though a URL is stored.
        assertEquals(KATEndPoints.fallbackURL(), KATEndPoints.baseURL(app));

        KATRequest.sslPinning = true;
        KATSharedPreferences.saveServiceURL(app, "http://127.0.0.1:1/other/v2");
        // A stored URL outside the SDK domain, or no URL at all, also gives the fallback.
        assertEquals(KATEndPoints.fallbackURL(), KATEndPoints.baseURL(app));

        KATSharedPreferences.saveServiceURL(app, null);
        assertEquals(KATEndPoints.fallbackURL(), KATEndPoints.baseURL(app));
    }

    @Test
    public void concludePayloadCarriesConcludesAndAdvertId() {
        KATSharedPreferences.saveAdvertId(app, "advert-1");
        KATRequestConcludePayload payload = new KATRequestConcludePayload(app);
        HashMap<String, Boolean> concludes = new HashMap<>();
        concludes.put("sports", true);
        payload.setConcludes(concludes);

        // Gson serializes the payload's fields, so the concludes map and the stored advert id
        // appear as 'concludes' and 'advertId'.
        JsonObject json = new Gson().toJsonTree(payload).getAsJsonObject();

        assertTrue(json.getAsJsonObject("concludes").get("sports").getAsBoolean());
        assertEquals("advert-1", json.get("advertId").getAsString());
    }
}
