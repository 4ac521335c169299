/*
 * Runs the transfers for download records and reports every change. onStartCommand maps each
 * action to a step: START and RESUME begin a Download task, PAUSE and STOP cancel it, FINISH moves
 * the finished file, and UPDATE only rebroadcasts. The downloads map is the shared state. It holds
 * the running task for each fileid, so a second start of the same file is ignored and cancel can
 * find the task. A completed task broadcasts DOWNLOAD_FINISH instead of finishing itself; the
 * record reaches FINISHED only when a FINISH start command arrives for it.
 */
package com.tormenix.forshared.dm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * Downloads the recorded files. Each action arrives as a service start with the record's fileid;
 * progress and results go out as broadcasts of the same actions.
 */
public class DownloadService extends Service {

    public static final String DOWNLOAD_UPDATE = "com.tormenix.forshared.DOWNLOAD_UPDATE";
    public static final String DOWNLOAD_PAUSE = "com.tormenix.forshared.DOWNLOAD_PAUSE";
    public static final String DOWNLOAD_RESUME = "com.tormenix.forshared.DOWNLOAD_RESUME";
    public static final String DOWNLOAD_STOP = "com.tormenix.forshared.DOWNLOAD_STOP";
    public static final String DOWNLOAD_START = "com.tormenix.forshared.DOWNLOAD_START";
    public static final String DOWNLOAD_FINISH = "com.tormenix.forshared.DOWNLOAD_FINISH";
    public static final String DOWNLOAD_STOP_RESULT = "com.tormenix.forshared.DOWNLOAD_STOP_RESULT";

    /**
     * Running transfers by fileid. download fills it, and cancel and onPostExecute empty it.
     */
    private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    private DownloadDB downloadDB;
    private SmartPreferences smartPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadDB = new DownloadDB(this);
        smartPreferences = new SmartPreferences(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a start without a fileid or an action, does nothing.
        String fileid = (intent != null) ? intent.getStringExtra("fileid") : null;
        if (fileid == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        switch (intent.getAction()) {
            case DOWNLOAD_START:
                download(fileid, false);
                break;
            case DOWNLOAD_RESUME:
                download(fileid, true);
                break;
            case DOWNLOAD_PAUSE:
                cancel(fileid);
                // The partial file stays on disk, so a later RESUME continues from its length.
                downloadDB.updateState("PAUSE", fileid);
                broadcast(DOWNLOAD_UPDATE, fileid, null);
                break;
            case DOWNLOAD_STOP:
                // Only cancels and reports with the info text; the record and its file are kept.
                cancel(fileid);
                broadcast(DOWNLOAD_STOP_RESULT, fileid, "Download stopped\n");
                break;
            case DOWNLOAD_FINISH:
                finishDownload(fileid);
                break;
            case DOWNLOAD_UPDATE:
                broadcast(DOWNLOAD_UPDATE, fileid, null);
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Where the bytes arrive: the public Downloads folder when the file is copied afterwards,
     * else the save path itself.
     */
    private File target(HashMap<String, String> data) {
        // With getCopyFile on, filepath is only the final place, which finishDownload uses.
        String folder = smartPreferences.getCopyFile()
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                : data.get("filepath");
        return new File(folder, data.get("filename"));
    }

    private void download(String fileid, boolean resume) {
        HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        // Ignores unknown records and files whose transfer is already running.
        if (data.isEmpty() || downloads.containsKey(fileid)) {
            return;
        }
        File file = target(data);
        if (!resume) {
            // A fresh start drops any bytes already there, so the transfer begins at 0. A resume
            // keeps them for the Range request.
            file.delete();
        }
        downloadDB.updateState("DOWNLOADING", fileid);
        broadcast(DOWNLOAD_UPDATE, fileid, null);
        Download download = new Download(fileid, data.get("url"), file);
        // Registered before the task starts, so a PAUSE right after can cancel it.
        downloads.put(fileid, download);
        // THREAD_POOL_EXECUTOR lets several downloads run at once, whereas plain execute would run
        // AsyncTasks one after another.
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancel(String fileid) {
        Download download = downloads.remove(fileid);
        if (download != null) {
            // cancel(false) does not interrupt the thread; the loop in doInBackground notices
            // isCancelled after its next read. A cancelled AsyncTask calls onCancelled instead of
            // onPostExecute, so neither FINISH nor a failure is reported.
            download.cancel(false);
        }
    }

    /**
     * Copies a file that went to the Downloads folder into the save path (state MOVING), then marks
     * it FINISHED.
     */
    private void finishDownload(final String fileid) {
        final HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        if (data.isEmpty()) {
            return;
        }
        if (!smartPreferences.getCopyFile()) {
            downloadDB.updateState("FINISHED", fileid);
            broadcast(DOWNLOAD_UPDATE, fileid, null);
            return;
        }
        downloadDB.updateState("MOVING", fileid);
        broadcast(DOWNLOAD_UPDATE, fileid, null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File source = target(data);
                try {
                    // Runs on a pool thread because moving across storage volumes may copy the
                    // whole file. moveFile fails if the destination already exists, and the
                    // failure marks the record FAILED with its message.
                    FileUtils.moveFile(source, new File(data.get("filepath"), data.get("filename")));
                    downloadDB.updateState("FINISHED", fileid);
                } catch (IOException e) {
                    fail(fileid, e.toString());
                }
                broadcast(DOWNLOAD_UPDATE, fileid, null);
            }
        });
    }

    private void fail(String fileid, String msg) {
        // The message is written before the state, so a reader that sees FAILED finds its message.
        downloadDB.updateMsg(fileid, msg);
        downloadDB.updateState("FAILED", fileid);
    }

    private void broadcast(String action, String fileid, String info) {
        Intent intent = new Intent(action);
        intent.putExtra("fileid", fileid);
        if (info != null) {
            intent.putExtra("info", info);
        }
        sendBroadcast(intent);
    }

    /**
     * One transfer. It continues from the bytes already on disk with an HTTP Range, and starts
     * over when the server sends the whole file instead.
     */
    private class Download extends AsyncTask<Void, Void, String> {
        private final String fileid;
        private final String url;
        private final File file;

        Download(String fileid, String url, File file) {
            this.fileid = fileid;
            this.url = url;
            this.file = file;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Creates the destination folder when needed. An error string returned here
                // becomes the record's failure message.
                File folder = file.getParentFile();
                if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                    return "can not create " + folder;
                }
                // The bytes already on disk decide where the transfer resumes. Example: 1,048,576
                // bytes on disk send "bytes=1048576-".
                long done = file.exists() ? file.length() : 0;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                // 416 means the range starts at or past the end of the file. It returns as
                // success, so DOWNLOAD_FINISH is sent.
                if (code == 416) {
                    return null;
                }
                // Any other non-2xx code fails the download, for example "HTTP 404 Not Found".
                if (code / 100 != 2) {
                    return "HTTP " + code + " " + conn.getResponseMessage();
                }
                // Appends only when the server honoured the Range with 206. A 200 sends the whole
                // file, which then overwrites from the start.
                boolean append = done > 0 && code == 206;
                long lastUpdate = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return null;
                        }
                        out.write(buffer, 0, read);
                        // Broadcasts at most once every 500 ms. lastUpdate starts at 0, so the
                        // first chunk is reported at once.
                        if (System.currentTimeMillis() - lastUpdate > 500) {
                            lastUpdate = System.currentTimeMillis();
                            publishProgress();
                        }
                    }
                }
                return null;
            } catch (IOException e) {
                // Network and file errors end as a failure carrying the exception text.
                return e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            broadcast(DOWNLOAD_UPDATE, fileid, null);
        }

        @Override
        protected void onPostExecute(String error) {
            // Removed first, so a RESUME after a failure can start a new task.
            downloads.remove(fileid);
            if (error != null) {
                fail(fileid, error);
                broadcast(DOWNLOAD_UPDATE, fileid, null);
            } else {
                broadcast(DOWNLOAD_FINISH, fileid, null);
            }
        }
    }
}
