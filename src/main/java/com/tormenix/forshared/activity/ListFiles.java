/*
 * Loads the server's music files into a RecyclerView one page at a time. Each page takes two
 * chained requests. First, getDataServer asks the app server, which answers with the API URL, the
 * oauth value and the xclient value. Then get4shared asks that API for ten files from the current
 * offset. The flags onLoading and loadmore are shared with the scroll listener: they keep only one
 * page in flight and stop paging after an empty page. offset advances as pages arrive, and
 * setError ends a failed page.
 */
package com.tormenix.forshared.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormenix.forshared.R;
import com.tormenix.forshared.adapter.ListFileAdapter;
import com.tormenix.forshared.utils.Facebook;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.ProgressInfo;
import com.tormenix.forshared.utils.Smart4shared;
import com.tormenix.forshared.utils.SmartConnection;
import com.tormenix.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's list of music files, ten at a time: the app server gives the API call, the 4shared
 * API the files.
 */
public class ListFiles extends SubScreen {

    private ListFileAdapter adapter;
    private LinearLayoutManager linear;
    private ProgressInfo progressInfo;
    private SmartPreferences smartPreferences;
    /**
     * Start index of the next page. It stays 0 until the first non-empty page arrives, and
     * setError uses that to tell the first page from later ones.
     */
    private int offset = 0;
    /**
     * False until a page has brought items, so scrolling before then never asks for more.
     */
    private boolean loadmore = false;
    /**
     * True from the request until its last callback, so the scroll listener cannot start a second
     * page while one is loading.
     */
    private boolean onLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        setToolbar(getString(R.string.list_music));
        progressInfo = new ProgressInfo(this);
        smartPreferences = new SmartPreferences(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        adapter = new ListFileAdapter(this, new ArrayList<HashMap<String, String>>(), getResources(),
                new GlobalUtils(this), new Facebook(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads the next page when scrolling stops near the end. Example: first visible
                // position 3, 6 children shown and 10 items gives 3 + 6 + 1 = 10 ≥ 10, so the last
                // row does not need to be visible yet.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && loadmore && !onLoading
                        && linear.findFirstVisibleItemPosition() + linear.getChildCount() + 1 >= linear.getItemCount()) {
                    getDataServer();
                }
            }
        });
        getDataServer();
    }

    private void getDataServer() {
        onLoading = true;
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("action", "listFiles");
            sendData.put("offset", offset);
            sendData.put("limit", 10);
            sendData.put("oauth_token", smartPreferences.get_oauth_token());
            sendData.put("oauth_token_secret", smartPreferences.get_oauth_token_secret());
        } catch (JSONException ignore) {
        }
        progressInfo.setMsg(getString(R.string.getdatafromserver));
        progressInfo.showing();
        new SmartConnection(this, sendData.toString(), new SmartConnection.SmartResponse() {
            @Override
            public void onConnectionStart() {
            }

            @Override
            public void onConnectionFinish(JSONObject smartContent) {
                // A missing "error" key counts as a failure, and so does a null response.
                if (smartContent == null || smartContent.optBoolean("error", true)) {
                    setError(smartContent == null ? "getDataServer smartContent null"
                            : smartContent.optString("msg", "getDataServer Unknow error"));
                } else if (smartContent.optString("apiurl").isEmpty() || smartContent.optString("oauth").isEmpty()
                        || smartContent.optString("xclient").isEmpty()) {
                    // The API call needs all three values, so any empty one ends the page.
                    setError("getDataServer smartContent data is empty");
                } else {
                    // Hands over to the second request. The progress stays shown and onLoading
                    // stays true until get4shared's callback.
                    get4shared(smartContent.optString("xclient"), smartContent.optString("apiurl"), smartContent.optString("oauth"));
                }
            }
        }).execute();
    }

    private void get4shared(String xclient, String apiurl, String oauth) {
        progressInfo.setMsg(getString(R.string.getdatafrom4shared));
        new Smart4shared(this, apiurl, oauth, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                // The page has ended either way, so this runs before the result is checked.
                progressInfo.diss();
                onLoading = false;
                try {
                    // A reply without "files" is an error, and its "msg" is shown when present.
                    if (jsonData == null || !jsonData.has("files")) {
                        setError(jsonData == null ? "get4shared jsonData null" : jsonData.optString("msg", "files data not found"));
                        return;
                    }
                    JSONArray items = jsonData.getJSONArray("files");
                    for (int i = 0; i < items.length(); i++) {
                        // getString throws when a field is missing, which ends the loop. Items
                        // already inserted stay, while loadmore and offset keep their old values.
                        JSONObject iObj = items.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("content", "files");
                        map.put("id", iObj.getString("id"));
                        map.put("name", iObj.getString("name"));
                        map.put("size", iObj.getString("size"));
                        map.put("modified", iObj.getString("modified"));
                        map.put("hits", iObj.getString("downloads"));
                        // isNull is true for both an absent key and JSON null. Without this check,
                        // optString would turn JSON null into the text "null".
                        map.put("thumbnailUrl", iObj.isNull("thumbnailUrl") ? "" : iObj.optString("thumbnailUrl"));
                        adapter.insertItem(map, iObj.getString("id"));
                    }
                    // An empty page ends paging. offset moves by the page limit of 10 whenever at
                    // least one item came.
                    loadmore = items.length() > 0;
                    offset += items.length() > 0 ? 10 : 0;
                } catch (JSONException e) {
                    setError("get4shared " + e.getMessage());
                }
            }
        }).execute();
    }

    /**
     * Only the first page puts its failure on screen; a later one leaves the list as it is.
     */
    private void setError(String msg) {
        progressInfo.diss();
        // Unlocks paging, so a later scroll can try again while loadmore is still true.
        onLoading = false;
        if (offset == 0) {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textinfo)).setText(getString(R.string.general_error, msg));
        }
    }

    @Override
    protected void onDestroy() {
        progressInfo.diss();
        super.onDestroy();
    }
}
