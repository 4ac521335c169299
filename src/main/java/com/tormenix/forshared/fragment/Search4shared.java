/*
 * Shows search results a page at a time, fetching each page in two stages. getDataServer sends a
 * "searchFiles" request to SmartConnection with the query, category, offset, a limit of 10 and the
 * stored oauth tokens. A good reply carries apiurl, oauth and xclient, which get4shared passes to
 * Smart4shared. Each file in that reply becomes a string map that is inserted into the adapter.
 * The offset, hasLoaded, hasFinished, onLoading and loadmore fields decide when a request may
 * start: the first page loads on view creation at position 0 or through loadData, and later pages
 * load when the list is scrolled to its end. Errors are shown only while offset is 0.
 */
package com.tormenix.forshared.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormenix.forshared.R;
import com.tormenix.forshared.adapter.Search4sharedAdapter;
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

@SuppressWarnings("unused")
public class Search4shared extends Fragment {
    private FragmentActivity activity;
    //content
    private RecyclerView recyclerView;
    private LinearLayoutManager linear;
    private TextView textinfo;
    private LinearLayout info;
    // Resources
    private Resources res;
    /**
     * One progress display serves both request stages. Each stage shows it when it starts and
     * hides it when it finishes, and setError hides it too.
     */
    private ProgressInfo progressInfo;
    private Search4sharedAdapter adapter;
    /**
     * Backing list handed to the adapter; rows are added through adapter.insertItem rather than
     * directly here.
     */
    private ArrayList<HashMap<String, String>> listitems;
    /**
     * Start index sent with each request. It grows by 10 after each non-empty page, and while it
     * is 0 every failure is reported through setError.
     */
    private int offset = 0;
    /**
     * Offset only advances while it is below 200, so requests go out at offsets 0, 10, …, 200.
     * That is 21 pages of up to 10 files. At offset 190 the next value is 200 with loadmore still
     * true; after the page at 200, loadmore becomes false.
     */
    private int maxOffset = 200;
    private int categoryid = 0;
    private String query;
    private String oauth_token;
    private String oauth_token_secret;

    /**
     * Set as soon as a request is sent. Together with hasFinished, it makes loadData a one-time
     * call.
     */
    private boolean hasLoaded = false;
    /**
     * Set only after a non-empty page has been inserted.
     */
    private boolean hasFinished = false;
    /**
     * True between a stage's start and finish callbacks; the scroll listener will not start a
     * request while it is set.
     */
    private boolean onLoading = false;
    /**
     * True only after a non-empty page with offset still under maxOffset. The scroll listener
     * needs it, so scrolling can never fetch the first page.
     */
    private boolean loadmore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();
        activity = getActivity();
        SmartPreferences smartPreferences = new SmartPreferences(activity);
        GlobalUtils globalUtils = new GlobalUtils(activity);
        progressInfo = new ProgressInfo(activity);

        info = v.findViewById(R.id.info);
        textinfo = v.findViewById(R.id.textinfo);

        recyclerView = v.findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // Kept when the view is made again, as the flags below stop the pages loading twice.
        if (listitems == null) {
            listitems = new ArrayList<HashMap<String, String>>();
        }
        Bundle bundle = getArguments();
        Facebook facebook = new Facebook(getActivity());
        // The adapter is built again with each view, but it gets the same listitems, so rows
        // already loaded show again.
        adapter = new Search4sharedAdapter(getActivity(), listitems, globalUtils, res, facebook, smartPreferences);
        recyclerView.setAdapter(adapter);
        if (bundle != null) {
            query = bundle.getString("query");
            if (query != null && !query.isEmpty()) {
                oauth_token = smartPreferences.get_oauth_token();
                oauth_token_secret = smartPreferences.get_oauth_token_secret();
                // getInt returns 0 when the argument is absent, so a missing category is sent as
                // 0.
                categoryid = bundle.getInt("categoryid");
                // A missing position also reads as 0, which makes the fragment load at once.
                int position = bundle.getInt("position");
                // only the first page loads right away, the others wait for loadData()
                if (!hasLoaded && !hasFinished && position == 0) {
                    getDataServer();

                }
                // load the next page once the list is scrolled to its end
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int visibleItemCount = linear.getChildCount();
                            int totalItemCount = linear.getItemCount();
                            int pastVisibleItems = linear.findFirstVisibleItemPosition();
                            // The load triggers when the item after the last visible one is the
                            // list's end. For example, with 10 items, first visible index 5 and 4
                            // visible children: 5 + 4 + 1 = 10 >= 10, so the next page is fetched.
                            if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                                if (loadmore && !onLoading) {
                                    getDataServer();
                                }
                            }
                        }
                    }
                });
            } else {
                setError(res.getString(R.string.general_error, "query null or empty"));
            }
        } else {
            setError(res.getString(R.string.general_error, "bundle null"));
        }
        return v;
    }

    /**
     * Public entry for the host to start the first page. It does nothing once a request has been
     * sent or a page has arrived.
     */
    public void loadData() {
        if (!hasLoaded && !hasFinished) {
            getDataServer();
        }
    }

    private void getDataServer() {
        // Without an activity nothing is sent and hasLoaded stays false, so a later loadData can
        // still try.
        if (getActivity() != null) {
            // Set before the request goes out, so repeated loadData calls while waiting cannot
            // send a second first-page request.
            hasLoaded = true;
            try {
                JSONObject sendData = new JSONObject();
                sendData.put("action", "searchFiles");
                sendData.put("query", query);
                sendData.put("category", categoryid);
                sendData.put("offset", offset);
                // Page size 10 matches the step added to offset in get4shared.
                sendData.put("limit", 10);
                sendData.put("oauth_token", oauth_token);
                sendData.put("oauth_token_secret", oauth_token_secret);
                // The callback first runs onConnectionStart, then onConnectionFinish with the
                // parsed reply, which either starts the second stage or reports an error.
                SmartConnection sendToTheServer = new SmartConnection(getActivity(), sendData.toString(), new SmartConnection.SmartResponse() {
                    @Override
                    public void onConnectionStart() {
                        onLoading = true;
                        if (progressInfo != null) {
                            progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                            progressInfo.showing();
                        }
                    }

                    @Override
                    public void onConnectionFinish(JSONObject smartContent) {
                        onLoading = false;
                        // Closed on every result, as a failure after the first page shows nothing.
                        if (progressInfo != null) {
                            progressInfo.diss();
                        }
                        try {
                            if (smartContent != null) {
                                // Defaults to true, so a reply without an "error" key is treated
                                // as a failure.
                                boolean error = true;
                                if (smartContent.has("error")) {
                                    error = smartContent.getBoolean("error");
                                }
                                if (!error) {
                                    if (smartContent.has("apiurl") && smartContent.has("oauth") && smartContent.has("xclient")) {
                                        String apiurl = smartContent.getString("apiurl");
                                        String oauth = smartContent.getString("oauth");
                                        String xclient = smartContent.getString("xclient");
                                        // All three values must be present and non-empty before
                                        // get4shared is called.
                                        if (apiurl != null && !apiurl.isEmpty() && oauth != null && !oauth.isEmpty() && xclient != null && !xclient.isEmpty()) {
                                            get4shared(xclient, apiurl, oauth);
                                        } else {
                                            // On later pages failures are silent. offset and
                                            // loadmore keep their values, so the next scroll to
                                            // the end sends the same page again.
                                            if (offset == 0) {
                                                setError(res.getString(R.string.general_error, "getDataServer smartContent data is empty"));
                                            }
                                        }
                                    } else {
                                        if (offset == 0) {
                                            setError(res.getString(R.string.general_error, "getDataServer smartContent data null"));
                                        }
                                    }

                                } else {
                                    if (offset == 0) {
                                        setError(res.getString(R.string.general_error, "getDataServer smartContent Unknow error"));
                                    }
                                }
                            } else {
                                if (offset == 0) {
                                    setError(res.getString(R.string.general_error, "getDataServer smartContent null"));
                                }
                            }
                        } catch (JSONException e) {
                            if (offset == 0) {
                                setError(res.getString(R.string.general_error, "getDataServer smartContent " + e.getMessage()));
                            }
                        }
                    }
                });
                sendToTheServer.execute();
            } catch (JSONException e) {
                // Raised while building sendData, in which case no request is sent.
                if (offset == 0) {
                    setError(res.getString(R.string.general_error, "getDataServer " + e.getMessage()));
                }
            }
        }
    }

    /**
     * Second stage: builds Smart4shared from the credentials the server returned, then turns its
     * "files" array into adapter rows.
     */
    private void get4shared(String xclient, String apiurl, String oauth) {
        Smart4shared api = new Smart4shared(getActivity(), apiurl, oauth, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                onLoading = true;
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafrom4shared));
                    progressInfo.showing();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                if (progressInfo != null) {
                    progressInfo.diss();
                }
                onLoading = false;
                try {
                    if (jsonData != null) {
                        //get the files
                        if (jsonData.has("files")) {
                            JSONArray items = jsonData.getJSONArray("files");
                            if (items.length() > 0) {
                                // Each file must have id, name, size, modified and downloads. A
                                // missing key throws JSONException and stops the loop. Rows
                                // already inserted stay, and offset is not advanced.
                                for (int i = 0; i < items.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();

                                    JSONObject iObj = items.getJSONObject(i);
                                    String file_id = iObj.getString("id");
                                    String name = iObj.getString("name");
                                    String size = iObj.getString("size");
                                    String modified = iObj.getString("modified");
                                    String hits = iObj.getString("downloads");
                                    // mimeType and thumbnailUrl are optional and default to an
                                    // empty string; a JSON null thumbnail counts as absent.
                                    String mimeType = "";
                                    if (iObj.has("mimeType")) {
                                        mimeType = iObj.getString("mimeType");
                                    }
                                    String thumbUrl = "";
                                    if (iObj.has("thumbnailUrl") && !iObj.isNull("thumbnailUrl")) {
                                        thumbUrl = iObj.getString("thumbnailUrl");
                                    }

                                    map.put("content", "files");
                                    map.put("id", file_id);
                                    map.put("name", name);
                                    map.put("size", size);
                                    map.put("modified", modified);
                                    map.put("mimeType", mimeType);
                                    map.put("thumbnailUrl", thumbUrl);
                                    // The "downloads" value is stored under the key "hits".
                                    map.put("hits", hits);
                                    // The file id is passed alongside the map as a second argument
                                    // to insertItem.
                                    adapter.insertItem(map, file_id);
                                }
                                // With offset 0 this gives 10 and loadmore true. With offset 200
                                // the test fails and paging stops.
                                if (offset < maxOffset) {
                                    offset = offset + 10;
                                    loadmore = true;
                                } else {
                                    loadmore = false;
                                }
                                hasFinished = true;
                            } else {
                                // An empty first page shows the not-found message with the query;
                                // an empty later page just ends paging.
                                if (offset == 0) {
                                    setError(res.getString(R.string.search_notfound, query));
                                } else {
                                    loadmore = false;
                                }
                            }
                        } else {
                            if (offset == 0) {
                                setError(res.getString(R.string.general_error, "files data not found"));
                            }
                        }
                    } else {
                        if (offset == 0) {
                            setError(res.getString(R.string.general_error, "get4shared jsonData null"));
                        }
                    }
                } catch (JSONException e) {
                    if (offset == 0) {
                        setError(res.getString(R.string.general_error, "get4shared " + e.getMessage()));
                    }
                }
            }
        });
        api.execute();
    }

    /**
     * Hides the progress display and shows the info panel with the message, leaving any rows
     * already in the list.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

}
