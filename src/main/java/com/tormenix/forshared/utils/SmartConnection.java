/*
 * Sends one JSON body by POST to the fixed server endpoint off the main thread and returns the
 * parsed reply through the listener, with onConnectionStart before and onConnectionFinish after.
 * Every failure reaches the listener as the same null, so the cause is never reported. That covers
 * connecting, writing, a non-2xx status, and a reply that is not a JSON object.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one JSON request to the app's own server and hands back its JSON answer, or null on any
 * failure.
 */
public class SmartConnection extends AsyncTask<Void, Void, JSONObject> {

    public static final String SERVER_URL = "http://server.forshared.app/api";

    private final String json;
    private final SmartResponse smartResponse;

    public interface SmartResponse {
        void onConnectionStart();

        void onConnectionFinish(JSONObject smartContent);
    }

    public SmartConnection(Context context, String json, SmartResponse smartResponse) {
        this.json = json;
        this.smartResponse = smartResponse;
    }

    @Override
    protected void onPreExecute() {
        smartResponse.onConnectionStart();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and its stream closed before the response code is asked for,
            // since reading the code completes the request. Encoding as UTF-8 matches the charset
            // declared in Content-Type.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200-299 ends here, so a 500 carrying a JSON error body is never
            // parsed.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject smartContent) {
        smartResponse.onConnectionFinish(smartContent);
    }
}
