/*
 * Each task sends one request. doInBackground sends the payload, parses the body into
 * request.expectedClass, and leaves the status and error text in fields. onPostExecute runs on the
 * main thread and turns a null result into KATRequestFailed and anything else into
 * KATRequestSuccess. AsyncTask makes the background writes to those fields visible there.
 */
package com.ralrolio.sdk.network;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrolio.sdk.utils.KLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs the JSON of a KATRequest's payload with the api token in the TOKEN_HEADER header, and
 * reports the result to its KATRequestDone on the main thread.
 */
public class KATPostReqAsync extends AsyncTask<KATRequest, Void, KATResponse> {

    private static final String LOGTAG = KATPostReqAsync.class.getSimpleName();

    public static final String TOKEN_HEADER = "X-Api-Token";

    private final String apiToken;
    private final KATRequestDone requestDone;

    /**
     * Holds -1 until a status is read, and is set back to -1 on any I/O or parse failure.
     */
    private int responseCode = -1;
    private String errorMessage;

    public KATPostReqAsync(String apiToken, KATRequestDone requestDone) {
        this.apiToken = apiToken;
        this.requestDone = requestDone;
    }

    @Override
    protected KATResponse doInBackground(KATRequest... requests) {
        // Only the first request is sent; any further arguments are ignored.
        KATRequest request = requests[0];
        Gson gson = new Gson();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (apiToken != null) {
                connection.setRequestProperty(TOKEN_HEADER, apiToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request.payloadObject).getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // Integer division lets only 2xx through: 204 / 100 = 2 succeeds, while 404 / 100 = 4
            // fails with the status message.
            if (responseCode / 100 != 2) {
                errorMessage = connection.getResponseMessage();
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            KATResponse response = new KATResponse();
            // Gson returns null for an empty body, which gives a success whose responseObject is
            // null.
            response.responseObject = gson.fromJson(body.toString("UTF-8"), request.expectedClass);
            return response;
        } catch (IOException | JsonParseException e) {
            // This is also reached after a 2xx status when reading or parsing the body fails, so
            // those failures report -1 too.
            responseCode = -1;
            errorMessage = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(KATResponse response) {
        if (response == null) {
            KLog.e(LOGTAG, "Request failed: " + responseCode + " " + errorMessage);
            requestDone.KATRequestFailed(responseCode, errorMessage);
        } else {
            requestDone.KATRequestSuccess(response);
        }
    }
}
