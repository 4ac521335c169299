package com.tormenix.forshared.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tormenix.forshared.R;
import com.tormenix.forshared.adapter.DownloadListAdapter;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.utils.GlobalUtils;

/**
 * The downloads screen: every download record, kept up to date by MainActivity's receiver.
 */
public class DownloadList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.downloads));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        DownloadDB downloadDB = new DownloadDB(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DownloadListAdapter(this, downloadDB.getAllDownloads(), getResources(),
                new GlobalUtils(this), downloadDB));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        MainActivity.downloadListAdapter = null;
        super.onDestroy();
    }
}
