/*
 * Shows every download record in a vertical list. The adapter gets one snapshot of the records,
 * read when the screen is created, along with the same DownloadDB so it can work on the records
 * itself. Later changes reach the list through MainActivity's receiver.
 */
package com.tormenix.forshared.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tormenix.forshared.R;
import com.tormenix.forshared.adapter.DownloadListAdapter;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.utils.GlobalUtils;

/**
 * The downloads screen: every download record, kept up to date by MainActivity's receiver.
 */
public class DownloadList extends SubScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        setToolbar(getString(R.string.downloads));
        DownloadDB downloadDB = new DownloadDB(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DownloadListAdapter(this, downloadDB.getAllDownloads(), getResources(),
                new GlobalUtils(this), downloadDB));
    }

    @Override
    protected void onDestroy() {
        // Clears the static adapter reference that MainActivity holds, so nothing keeps updating
        // this screen's list after the screen is destroyed.
        MainActivity.downloadListAdapter = null;
        super.onDestroy();
    }
}
