/*
 * Shows the home screen reached after startup: a search box, a button that opens ListFiles, and
 * AdMob and Facebook ads. When offline it only shows the no-connection panel and hides the
 * scrolling content, and it attaches no listeners. While typing, the search button is enabled once
 * the field has three characters. getSearch then requires three non-space characters before it
 * starts Search with the query as typed.
 */
package com.tormenix.forshared.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.tormenix.forshared.R;
import com.tormenix.forshared.utils.Facebook;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.GoogleLibs;

public class MainPage extends Menu {

    private Context context;
    private EditText editTextTransload_search;
    private Button buttonSearch;
    private GlobalUtils globalUtils;
    private Resources res;
    /**
     * Created before the online check, so onDestroy can release it on either path.
     */
    private Facebook facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);

        context = this;
        res = getResources();

        // @ - Toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(res.getString(R.string.app_name));
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(ContextCompat.getDrawable(this, R.drawable.compact_disc));
        }

        globalUtils = new GlobalUtils(this);

        LinearLayout adView = findViewById(R.id.adView);
        LinearLayout noinet = findViewById(R.id.noinet);
        LinearLayout fbads = findViewById(R.id.fbads);

        NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);

        editTextTransload_search = findViewById(R.id.editTextTransload_search);
        buttonSearch = findViewById(R.id.buttonSearch);
        Button buttonListMusic = findViewById(R.id.buttonListMusic);

        facebook = new Facebook(this);

        // The offline branch attaches no listeners, so the search field and buttons do nothing
        // while it is shown.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // @ - admob
            GoogleLibs googleLibs = MainActivity.googleLibs;
            googleLibs.admob(adView);
            googleLibs.LoadAds();
            googleLibs.analistycs();
            googleLibs.displayInterstitial();

            // @ - ads banner
            facebook.setBanner(fbads, AdSize.RECTANGLE_HEIGHT_250);

            // @ - event search keyboard enter
            editTextTransload_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action is consumed; other actions return false
                    // and get the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        getSearch(v);
                        handled = true;
                    }
                    return handled;
                }
            });

            // @ - text watcher
            editTextTransload_search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String checkQuery = String.valueOf(s);
                    // Counts raw characters, spaces included, so a field like "  a" enables the
                    // button even though getSearch will reject it.
                    if (checkQuery.length() >= 3) {
                        buttonSearch.setEnabled(true);
                    } else {
                        buttonSearch.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // @ - button search
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSearch(v);
                }
            });

            // @ - button List File
            buttonListMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ListFiles.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    private void getSearch(View view) {
        String query = editTextTransload_search.getText().toString();
        // Spaces are removed only for the length test; the query sent to Search keeps them.
        // Example: "a b c" has three non-space characters and is sent unchanged, while "a  b" has
        // two and gets the toast.
        String checkQuery = query.replace(" ", "");
        if (checkQuery.length() >= 3) {
            globalUtils.HideKeyboard(view);

            Intent intent = new Intent(MainPage.this, Search.class);
            intent.putExtra("query", query);
            startActivity(intent);
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        } else {
            Toast.makeText(MainPage.this, res.getString(R.string.search_invalid_query), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (facebook != null) {
            // Releases the banner that onCreate attached to the fbads layout.
            facebook.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from this screen calls exitApps instead of returning to the activity below it.
        exitApps();
    }
}
