/*
 * Builds a two-tab pager for the query passed in the intent extra "query", which also titles the
 * toolbar. Both fragments are created once with their arguments, and the adapter always hands back
 * these same instances. TabLayout takes its tab names from getPageTitle. Selecting a tab asks that
 * tab's fragment to load its data.
 */
package com.tormenix.forshared.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.tormenix.forshared.R;
import com.tormenix.forshared.fragment.Search4shared;
import com.tormenix.forshared.fragment.SearchGoogle;

/**
 * The results of one query in two tabs: 4shared's own search and Google's.
 */
public class Search extends SubScreen {

    private Search4shared search4shared;
    private SearchGoogle searchGoogle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        String query = getIntent().getStringExtra("query");

        setToolbar(query);

        Bundle args4shared = new Bundle();
        args4shared.putString("query", query);
        // The "position" argument matches the fragment's page index in the adapter below.
        args4shared.putInt("categoryid", 0);
        args4shared.putInt("position", 0);
        search4shared = new Search4shared();
        search4shared.setArguments(args4shared);

        Bundle argsGoogle = new Bundle();
        argsGoogle.putString("query", query);
        argsGoogle.putString("sortType", "");
        argsGoogle.putInt("position", 1);
        searchGoogle = new SearchGoogle();
        searchGoogle.setArguments(argsGoogle);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the Google tab, and getCount keeps positions to
                // 0 and 1.
                return position == 0 ? search4shared : searchGoogle;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "4shared" : "Google";
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Loading is started for the selected page, using the same index as the adapter.
                if (position == 0) {
                    search4shared.loadData();
                } else {
                    searchGoogle.loadData();
                }
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }
}
