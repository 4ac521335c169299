/*
 * Performs one authorized GET off the main thread and always reports through the listener:
 * onApiStart before the request and onApiFinish after it. Redirects are not followed; they are
 * returned as data, so the caller decides what to do with the Location. Non-2xx replies, network
 * failures and parse failures are folded into the error shape, so callers only need to check the
 * error flag. Null reaches onApiFinish only if building that error object itself fails.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GET of the 4shared API with the credentials the app server issued. The answer is the API's
 * JSON, {"redirectUrl": ...} for a redirect, or {"error": true, "msg": ...} for a failure.
 */
public class Smart4shared extends AsyncTask<Void, Void, JSONObject> {

    private final String url;
    private final String oauth;
    private final String xclient;
    private final ApiResponse apiResponse;

    public interface ApiResponse {
        void onApiStart();

        void onApiFinish(JSONObject jsonData);
    }

    public Smart4shared(Context context, String url, String oauth, String xclient, ApiResponse apiResponse) {
        this.url = url;
        this.oauth = oauth;
        this.xclient = xclient;
        this.apiResponse = apiResponse;
    }

    @Override
    protected void onPreExecute() {
        apiResponse.onApiStart();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Authorization", oauth);
            conn.setRequestProperty("X-Client", xclient);
            int code = conn.getResponseCode();
            // Any 3xx counts, for example a 302. If the reply has no Location header, put with a
            // null value leaves the key out, and an empty object is returned.
            if (code / 100 == 3) {
                return new JSONObject().put("redirectUrl", conn.getHeaderField("Location"));
            }
            // Error replies carry their body on the error stream, which can be null, so the body
            // falls back to empty. A 404 with no body therefore gives msg "HTTP 404 ".
            InputStream in = (code / 100 == 2) ? conn.getInputStream() : conn.getErrorStream();
            String body = (in != null) ? IOUtils.toString(in, StandardCharsets.UTF_8) : "";
            if (code / 100 == 2) {
                return new JSONObject(body);
            }
            return error("HTTP " + code + " " + body);
        } catch (IOException | JSONException e) {
            return error(e.toString());
        }
    }

    private static JSONObject error(String msg) {
        try {
            return new JSONObject().put("error", true).put("msg", msg);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonData) {
        apiResponse.onApiFinish(jsonData);
    }
}
