/*
 * Gives the screens derived from it a toolbar as their action bar, with a title and an Up arrow.
 * The Up arrow closes the screen instead of opening a parent screen.
 */
package com.tormenix.forshared.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tormenix.forshared.R;

/**
 * Base of the screens opened from another one (Search, ListFiles, DownloadList): a toolbar with a
 * title and an Up arrow that closes the screen.
 */
public class SubScreen extends AppCompatActivity {

    protected void setToolbar(String title) {
        // Needs a layout containing R.id.toolbar already set with setContentView, as the
        // subclasses do before calling this.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
