/*
 * Keeps the download records in a SQLite table keyed by fileid. Every read goes through query,
 * which returns each row as a map from column name to text. Numbers such as size therefore come
 * back as decimal strings, and NULL columns come back as null. Single-record reads take the first
 * row, or an empty map when none matches. Writes go straight to the writable database, and update
 * changes one column of one record.
 */
package com.tormenix.forshared.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The download records: one row a file, with its URL, where it is saved, its state (DOWNLOADING,
 * PAUSE, FAILED, MOVING, FINISHED) and the message of its last failure.
 */
public class DownloadDB extends SQLiteOpenHelper {

    private static final String TABLE = "downloads";
    /**
     * Columns read back, in the order the cursor index uses. "added" is left out because it only
     * serves for sorting.
     */
    private static final String[] COLUMNS = {"fileid", "url", "filename", "thumb", "size", "msg", "filepath", "mime", "md5", "state"};

    public DownloadDB(Context context) {
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (fileid TEXT PRIMARY KEY, url TEXT, filename TEXT, thumb TEXT, "
                + "size INTEGER, msg TEXT, filepath TEXT, mime TEXT, md5 TEXT, state TEXT, added INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when a record exists; the whole row is read to find out.
     */
    public boolean check(String fileid) {
        return !getDataDownload(fileid).isEmpty();
    }

    /**
     * A new record waits in state PAUSE until DownloadService starts it.
     */
    public void add(String fileid, String url, String filename, String thumb, long size, String msg,
                    String filepath, String mime, String md5) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("url", url);
        values.put("filename", filename);
        values.put("thumb", thumb);
        values.put("size", size);
        values.put("msg", msg);
        values.put("filepath", filepath);
        values.put("mime", mime);
        values.put("md5", md5);
        values.put("state", "PAUSE");
        values.put("added", System.currentTimeMillis());
        // CONFLICT_REPLACE makes a second add of the same fileid replace the row. That resets its
        // state to PAUSE and its added time, so the record moves to the end of the list.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every column of the record, or an empty map when there is none.
     */
    public HashMap<String, String> getDataDownload(String fileid) {
        ArrayList<HashMap<String, String>> rows = query("fileid = ?", new String[]{fileid});
        // fileid is the primary key, so at most one row matches.
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    public HashMap<String, String> getFilePathSize(String fileid) {
        return getDataDownload(fileid);
    }

    /**
     * All records, oldest first.
     */
    public ArrayList<HashMap<String, String>> getAllDownloads() {
        return query(null, null);
    }

    public void removeDownload(String fileid) {
        getWritableDatabase().delete(TABLE, "fileid = ?", new String[]{fileid});
    }

    public void updateState(String state, String fileid) {
        update(fileid, "state", state);
    }

    public String getState(String fileid) {
        return getDataDownload(fileid).get("state");
    }

    public void updateUrl(String fileid, String url) {
        update(fileid, "url", url);
    }

    public void updateMsg(String fileid, String msg) {
        update(fileid, "msg", msg);
    }

    public String getMsg(String fileid) {
        return getDataDownload(fileid).get("msg");
    }

    /**
     * Changes one text column of one record. For an unknown fileid no row matches and nothing
     * changes.
     */
    private void update(String fileid, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "fileid = ?", new String[]{fileid});
    }

    private ArrayList<HashMap<String, String>> query(String selection, String[] args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Sorted by the "added" column in ascending order. The try-with-resources closes the
        // cursor even when reading fails.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "added")) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < COLUMNS.length; i++) {
                    // getString turns an INTEGER value into its decimal text; for example, size
                    // 5242880 gives "5242880".
                    row.put(COLUMNS[i], cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
