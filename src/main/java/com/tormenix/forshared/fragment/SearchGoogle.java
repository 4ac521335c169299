/*
 * Shows web search results for a query a page at a time, using GoogleConnect with the query, page
 * number and sortType. Each result's URL is typed by globalUtils.FileType, and only audio or
 * unknown types are inserted into the adapter. When sortType is an empty string, a
 * spelling-corrected query in a reply opens a dialog, at most once, that can start the Search
 * activity with that query. Loading follows the same flags as the other search fragment: the first
 * page on view creation at position 0 or through loadData, and further pages on scrolling to the
 * end, up to page 4. Errors are shown only on page 0.
 */
package com.tormenix.forshared.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormenix.forshared.R;
import com.tormenix.forshared.activity.Search;
import com.tormenix.forshared.adapter.SearchGoogleAdapter;
import com.tormenix.forshared.utils.Facebook;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.GoogleConnect;
import com.tormenix.forshared.utils.ProgressInfo;
import com.tormenix.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SearchGoogle extends Fragment {
    private Activity activity;
    // Utils
    private GlobalUtils globalUtils;
    private Resources res;
    //content
    private String query;
    /**
     * Latest suggested spelling taken from a reply; also passed straight to spellingShow.
     */
    private String correctedQuery;
    /**
     * Passed to GoogleConnect unchanged. Only an empty, non-null value turns on the spelling
     * check.
     */
    private String sortType;
    //content
    private LinearLayoutManager linear;
    //error
    private ProgressInfo progressInfo;
    private TextView textinfo;
    private LinearLayout info;
    //adapter content
    private SearchGoogleAdapter adapter;
    private ArrayList<HashMap<String, String>> listitems;
    /**
     * Page index sent to GoogleConnect. It advances by 1 after each non-empty reply and stops
     * after page 4, so at most 5 pages (0 to 4) are requested.
     */
    private int page = 0;
    private boolean onLoading = false;
    /**
     * The same roles as in the other search fragment: hasLoaded when a request is sent,
     * hasFinished after a non-empty reply, loadmore while more pages may be fetched, and onLoading
     * while a request runs.
     */
    private boolean hasLoaded = false, hasFinished = false, loadmore = false;
    //spelling
    private Boolean getSpelling = false;
    /**
     * True only when sortType is an empty string; set once in onCreateView.
     */
    private Boolean checkSpelling = false;
    /**
     * Set when the dialog is shown, so the suggestion appears at most once per fragment instance.
     */
    private Boolean showSpelling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);
        res = getResources();
        activity = getActivity();
        globalUtils = new GlobalUtils(getActivity());
        progressInfo = new ProgressInfo(getActivity());
        SmartPreferences smartPreferences = new SmartPreferences(getActivity());
        // set the view and content
        info = v.findViewById(R.id.info);
        textinfo = v.findViewById(R.id.textinfo);

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        Facebook facebook = new Facebook(getActivity());
        Bundle bundle = getArguments();
        // Kept when the view is made again, as the flags below stop the pages loading twice.
        if (listitems == null) {
            listitems = new ArrayList<HashMap<String, String>>();
        }
        adapter = new SearchGoogleAdapter(getActivity(), listitems, facebook, smartPreferences, res);
        recyclerView.setAdapter(adapter);
        if (bundle != null) {
            query = bundle.getString("query");
            if (query != null && !query.isEmpty()) {
                sortType = bundle.getString("sortType");
                // A null sortType leaves checkSpelling false; only an empty string enables it.
                if (sortType != null && sortType.isEmpty()) {
                    checkSpelling = true;
                }
                // getInt yields 0 when position is absent, so the first page loads at once.
                int position = bundle.getInt("position");
                // only the first page loads right away, the others wait for loadData()
                if (!hasLoaded && !hasFinished && position == 0) {
                    getGoogleData();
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
                            // Same end-of-list test as the other search fragment: first visible
                            // index + visible children + 1 must reach the item count.
                            if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                                if (loadmore && !onLoading) {
                                    getGoogleData();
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

    public void loadData() {
        if (!hasLoaded && !hasFinished) {
            getGoogleData();
        }
    }

    private void getGoogleData() {
        // globalUtils is only set in onCreateView, so a call before the view exists sends nothing
        // and leaves hasLoaded false.
        if (getActivity() != null && globalUtils != null) {
            hasLoaded = true;
            GoogleConnect googleApi = new GoogleConnect(getActivity(), query, page, sortType, globalUtils, new GoogleConnect.OnConnectResponse() {
                @Override
                public void onConnect() {
                    onLoading = true;
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.showing();
                    }
                }

                @Override
                public void onResult(JSONObject jsonObject) {
                    onLoading = false;
                    if (progressInfo != null) {
                        progressInfo.diss();
                    }
                    try {
                        if (jsonObject != null) {
                            // The spelling check runs before results are read, so the dialog can
                            // appear even when the reply has no results.
                            if (jsonObject.has("spelling") && !jsonObject.isNull("spelling") && checkSpelling && !showSpelling) {
                                JSONObject spellingJson = jsonObject.getJSONObject("spelling");
                                // Only a "type" equal to "SPELL_CORRECTED_RESULTS" with a non-null
                                // correctedQuery counts as a suggestion.
                                if (spellingJson.has("type") && !spellingJson.isNull("type") && StringUtils.equals(spellingJson.getString("type"), "SPELL_CORRECTED_RESULTS") && spellingJson.has("correctedQuery") && !spellingJson.isNull("correctedQuery")) {
                                    correctedQuery = spellingJson.getString("correctedQuery");
                                    showSpelling = true;
                                    spellingShow(correctedQuery);
                                }
                            }
                            if (jsonObject.has("results")) {
                                JSONArray results = jsonObject.getJSONArray("results");
                                int resultscount = results.length();
                                // An empty result list stops paging on any page, but shows the
                                // not-found message only on page 0.
                                if (resultscount == 0) {

                                    loadmore = false;
                                    if (page == 0) {
                                        setError(res.getString(R.string.search_notfound, query));
                                    }
                                } else {
                                    for (int i = 0; i < resultscount; i++) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        JSONObject iObj = results.getJSONObject(i);
                                        // titleNoFormatting and unescapedUrl are required. A
                                        // missing one throws JSONException and ends the page,
                                        // keeping rows already inserted and leaving page
                                        // unchanged.
                                        String titleNoFormatting = iObj.getString("titleNoFormatting");
                                        String unescapedUrl = iObj.getString("unescapedUrl");
                                        String thumb = "";

                                        if (iObj.has("richSnippet")) {
                                            JSONObject richSnippet = iObj.getJSONObject("richSnippet");
                                            // isNull is also true when the key is absent, so a
                                            // richSnippet without cseImage leaves thumb empty.
                                            if (!richSnippet.isNull("cseImage")) {
                                                JSONObject cseImage = richSnippet.getJSONObject("cseImage");
                                                thumb = cseImage.getString("src");
                                            }
                                        }
                                        // file type of the result, from its url
                                        String filetype = globalUtils.FileType(unescapedUrl);
                                        // get fix text
                                        titleNoFormatting = titleNoFormatting.replace("_", " ");
                                        //insert into the array list
                                        map.put("dataType", "content");
                                        map.put("titleNoFormatting", titleNoFormatting);
                                        map.put("unescapedUrl", unescapedUrl);
                                        map.put("filetype", filetype);
                                        // A thumbnail containing any of the three listed
                                        // substrings, in any case, is stored as "". The "thumb"
                                        // key is present in every row.
                                        if (!thumb.isEmpty() && !StringUtils.containsIgnoreCase(thumb, "static.4shared.com") && !StringUtils.containsIgnoreCase(thumb, "general.png") && !StringUtils.containsIgnoreCase(thumb, "no-cover-d1-music.png")) {
                                            map.put("thumb", thumb);
                                        } else {
                                            map.put("thumb", "");
                                        }

                                        // Results of other types are dropped. A page where every
                                        // result is dropped still advances page and shows no
                                        // not-found message.
                                        if (StringUtils.equals(filetype, "file_audio") || StringUtils.equals(filetype, "file_unknown")) {
                                            adapter.insertItem(map, unescapedUrl);
                                        }
                                    }
                                    //modify page and loadmore
                                    if (page < 4) {
                                        page = page + 1;
                                        loadmore = true;
                                    } else {
                                        loadmore = false;
                                    }
                                    hasFinished = true;
                                }
                            } else {
                                if (page == 0) {
                                    setError(res.getString(R.string.general_error, "jsonObject results not found"));
                                }
                            }
                        } else {
                            if (page == 0) {
                                setError(res.getString(R.string.general_error, "jsonObject null"));
                            }
                        }
                    } catch (JSONException e) {
                        if (page == 0) {
                            setError(res.getString(R.string.general_error, e.getMessage()));
                        }
                    }
                }
            });
            googleApi.execute();
        }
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

    /**
     * Builds a yes/no dialog with the suggested query; nothing happens when the activity or the
     * suggestion is missing or empty.
     */
    private void spellingShow(final String correctedQuery) {
        if (activity != null && correctedQuery != null && !correctedQuery.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder.setMessage(res.getString(R.string.search_spelling, correctedQuery));
            builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Starts a new Search activity with the corrected query in the "query" extra,
                    // using the slide animations; the current screen stays beneath it.
                    Intent intentSearch = new Intent(activity, Search.class);
                    intentSearch.putExtra("query", correctedQuery);
                    startActivity(intentSearch);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                }
            });
            builder.setNeutralButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                }
            });
            AlertDialog alert = builder.create();
            // A dialog is only shown while the activity is not finishing, since showing a window
            // for a finishing activity can fail.
            if (!activity.isFinishing()) {
                alert.show();
            }
        }
    }

}
