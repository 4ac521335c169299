/*
 * Shows a dialog with one download's name, a percentage bar, bytes done and its state. Creating
 * the dialog publishes it in the static MainActivity.downloadProgress and draws it once. After
 * that, MainActivity's receiver calls setProgressUpdate with whichever fileid changed, and the
 * dialog redraws only for its own. Stopping the dialog withdraws it again. Bytes done come from
 * the length of the file on disk, not from the record.
 */
package com.tormenix.forshared.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormenix.forshared.R;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The progress of one download: name, bar, bytes and state. MainActivity's receiver refreshes it
 * through setProgressUpdate while it is the published one.
 */
public class DownloadProgress extends Dialog {

    private final String fileid;
    private final DownloadDB downloadDB;
    private final GlobalUtils globalUtils;
    private final SmartPreferences smartPreferences;

    public DownloadProgress(Context context, String fileid) {
        super(context);
        this.fileid = fileid;
        downloadDB = new DownloadDB(context);
        globalUtils = new GlobalUtils(context);
        smartPreferences = new SmartPreferences(context);
        setContentView(R.layout.download_progress);
        setCanceledOnTouchOutside(true);
        MainActivity.downloadProgress = this;
        // Draws the first state right away instead of waiting for the next broadcast.
        setProgressUpdate(fileid);
    }

    public void setProgressUpdate(String fileid) {
        // Broadcasts for every download reach this method, so other fileids are ignored.
        if (!StringUtils.equals(fileid, this.fileid)) {
            return;
        }
        HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        if (data.isEmpty()) {
            return;
        }
        String state = data.get("state");
        // Matches DownloadService's target. With the copy preference on, the file grows in the
        // public Downloads folder until it is moved. Once the state is MOVING or FINISHED, the
        // file is read from the save path.
        String folder = (!StringUtils.equals(state, "MOVING") && !StringUtils.equals(state, "FINISHED") && smartPreferences.getCopyFile())
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                : data.get("filepath");
        // A missing file reads as length 0. Example: size 2,000,000 with 500,000 bytes on disk
        // gives 500,000*100/2,000,000 = 25. The product is a long, so it does not overflow int,
        // and a size of 0 shows 0.
        long size = Long.parseLong(data.get("size"));
        long done = new File(folder, data.get("filename")).length();
        ((TextView) findViewById(R.id.name)).setText(data.get("filename"));
        ((ProgressBar) findViewById(R.id.processbar)).setProgress(size > 0 ? (int) (done * 100 / size) : 0);
        ((TextView) findViewById(R.id.progress_text)).setText(getContext().getString(R.string.downloadlist_progress,
                globalUtils.readableFileSize(done), globalUtils.readableFileSize(size)));
        ((TextView) findViewById(R.id.state_text)).setText(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the static reference only if no newer dialog has replaced this one.
        if (MainActivity.downloadProgress == this) {
            MainActivity.downloadProgress = null;
        }
    }
}
