/*
 * Runs one search page off the main thread. onPreExecute tells the listener a request is starting,
 * doInBackground builds the query URL and parses the reply, and onPostExecute hands the result
 * back on the main thread. Being offline, a failed stream and a body that is not a JSON object all
 * end as null, so the listener must treat null as failure. An instance can be executed only once,
 * as with any AsyncTask.
 */
package com.tormenix.forshared.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page (10 results) of Google's custom search over the 4shared site: the JSON answer with its
 * results and spelling, or null on any failure.
 */
public class GoogleConnect extends AsyncTask<Void, Void, JSONObject> {

    public static final String SEARCH_URL = "http://www.googleapis.com/customsearch/v1element";

    private final String query;
    private final int page;
    private final String sortType;
    private final GlobalUtils globalUtils;
    private final OnConnectResponse response;

    public interface OnConnectResponse {
        void onConnect();

        void onResult(JSONObject jsonObject);
    }

    public GoogleConnect(Activity activity, String query, int page, String sortType, GlobalUtils globalUtils, OnConnectResponse response) {
        this.query = query;
        this.page = page;
        this.sortType = sortType;
        this.globalUtils = globalUtils;
        this.response = response;
    }

    @Override
    protected void onPreExecute() {
        response.onConnect();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        if (!globalUtils.isOnline()) {
            return null;
        }
        // Pages count from zero and hold ten results each, so page 2 asks for start=20. The site
        // filter is appended to whatever the user typed, and a null sort is sent as an empty sort
        // parameter.
        String url = Uri.parse(SEARCH_URL).buildUpon()
                .appendQueryParameter("q", query + " site:4shared.com")
                .appendQueryParameter("num", "10")
                .appendQueryParameter("start", String.valueOf(page * 10))
                .appendQueryParameter("sort", sortType != null ? sortType : "")
                .build().toString();
        // The stream is closed by try-with-resources whether parsing succeeds or throws.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        response.onResult(jsonObject);
    }
}
