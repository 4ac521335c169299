/*
 * Shows each download record from the shared list as a RecyclerView row, reading the row's state
 * from DownloadDB each time it is bound. Finished rows offer play and open-with; other rows show
 * progress from the file's current size on disk, plus a start/pause button that sends actions to
 * DownloadService. Tapping a row toggles a small menu, with itemselected tracking the one open
 * row. Discard records removePosition and asks for confirmation, then either stops the download
 * through the service or calls deleteFile. deleteFile drops the database record and the list entry
 * and reports the outcome in a toast.
 */
package com.tormenix.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tormenix.forshared.R;
import com.tormenix.forshared.activity.MainActivity;
import com.tormenix.forshared.activity.MusicPlayer;
import com.tormenix.forshared.activity.ViewFiles;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.dm.DownloadService;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.ImageVector;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    /**
     * Held as given, not copied, so changes made here are seen by the caller. Each map supplies
     * the keys fileid, filename, thumb, size, filepath and mime that onBindViewHolder reads.
     */
    private final ArrayList<HashMap<String, String>> downloadList;
    private final Context context;
    private final Resources res;
    private final Activity activity;
    private final String tmpPath;

    private final GlobalUtils globalUtils;
    private final DownloadDB downloadDB;
    private final SmartPreferences smartPreferences;

    /**
     * Row index saved when discard is tapped; -1 means no removal is pending. deleteFile reads it,
     * resets it, and only then removes that index from the list.
     */
    private int removePosition = -1;
    /**
     * Position of the row whose menu is open, or -1 when none is, so at most one menu is shown at
     * a time.
     */
    private int itemselected = -1;


    public DownloadListAdapter(final Context context, final ArrayList<HashMap<String, String>> downloadList,
                               final Resources res, GlobalUtils globalUtils, DownloadDB downloadDB) {

        this.context = context;
        this.downloadList = downloadList;
        this.res = res;
        this.globalUtils = globalUtils;
        this.downloadDB = downloadDB;
        // The cast requires the context to be an Activity; starting the service and the slide
        // transitions below go through it.
        activity = (Activity) context;
        smartPreferences = new SmartPreferences(context);
        // temporary download location used when files are copied afterwards
        tmpPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Publishes this instance in a static MainActivity field, so code outside the adapter can
        // reach updateProgress and reportRemove.
        MainActivity.downloadListAdapter = this;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_download_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listeners below keep this index until the row is bound again.
        final HashMap<String, String> map = downloadList.get(position);
        final String fileid = map.get("fileid");
        final String filename = map.get("filename");
        final String thumburl = map.get("thumb");
        // Long.valueOf throws NumberFormatException when size is missing or not numeric, so every
        // map must carry a numeric size.
        final Long size = Long.valueOf(map.get("size"));
        final String filepath = map.get("filepath");
        final String mime = map.get("mime");
        // State is read from the database on every bind, not from the map, so notifyItemChanged
        // after a state change is enough to redraw the row correctly.
        final String state = downloadDB.getState(fileid);

        // A recycled holder may still show the menu of its previous row, so each bind starts with
        // it closed.
        holder.layout_menu.setVisibility(View.GONE);
        holder.name.setText(filename);

        if(StringUtils.equals(state, "FINISHED")) {

            final File filePath = new File(filepath + "/" + filename);
            // The disc icon is set first so a recycled view never keeps an older row's image; when
            // a thumbnail URL is present, Glide replaces the icon once it loads.
            final Drawable default_icon = new ImageVector().getDrawable(context, res, R.drawable.compact_disc);
            holder.thumb.setImageDrawable(default_icon);
            if(!thumburl.isEmpty()) {
                Glide.with(context)
                        .load(thumburl)
                        .centerCrop()
                        .override(64, 64)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            }

            holder.processbar.setVisibility(View.GONE);
            holder.progressinfo.setVisibility(View.GONE);
            holder.startPause.setVisibility(View.GONE);

            holder.infofile.setVisibility(View.VISIBLE);
            holder.infofile.setText(res.getString(R.string.downloadlist_fileinfo, mime, globalUtils.readableFileSize(size)));

            holder.layout_open_with_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(filePath.exists()) {
                        try {
                            final Uri fromFile = Uri.fromFile(filePath);
                            Intent openWithIntent = new Intent();
                            openWithIntent.setAction(Intent.ACTION_VIEW);
                            openWithIntent.setDataAndType(fromFile, "audio/*");
                            context.startActivity(
                                    Intent.createChooser(openWithIntent, res.getString(R.string.downloadlist_playwith))
                            );
                        }
                        catch (Exception e) {
                            // Any exception while starting the chooser ends up here as a toast
                            // instead of crashing the row click.
                            Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });

            holder.layout_play_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(filePath.exists()) {
                        Intent intent = new Intent(context, MusicPlayer.class);
                        // MusicPlayer receives the full local path, the display title and the
                        // remote thumbnail URL as extras.
                        intent.putExtra("audioUrl", filepath + "/" + filename);
                        intent.putExtra("audioTitle", filename);
                        intent.putExtra("audioThumb", thumburl);
                        context.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    }  else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }

                }
            });

        } else {

            holder.processbar.setVisibility(View.VISIBLE);
            holder.progressinfo.setVisibility(View.VISIBLE);
            holder.startPause.setVisibility(View.VISIBLE);

            holder.infofile.setVisibility(View.GONE);
            // Play and open-with act only on finished files; a recycled holder drops their listeners.
            holder.layout_open_with_text.setOnClickListener(null);
            holder.layout_play_text.setOnClickListener(null);

            // Bytes already on disk; it stays 0 when the file does not exist yet, so the bar then
            // shows 0%.
            Long finished = 0L;
            final boolean copyFile = smartPreferences.getCopyFile();
            final File file;
            // A MOVING file is already at its final path. Otherwise, with the copy preference on,
            // the partial file is looked up in the public Downloads folder held in tmpPath.
            if(StringUtils.equals(state, "MOVING")) {
                file = new File(filepath + "/" + filename);
            }
            else {
                if(copyFile) {
                    file = new File(tmpPath + "/" + filename);
                } else {
                    file = new File(filepath + "/" + filename);
                }
            }
            if(file.exists()) {
                finished = file.length();
            }
            // Rounded to the nearest percent: 750 of 1000 bytes gives 75.0 + 0.5, cast to 75, and
            // 999 of 1000 gives 100.4, shown as 100. With size 0 the double division yields NaN or
            // Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
            int percen = (int) (finished * 100.0 / size + .5);

            holder.processbar.setProgress(percen);
            holder.progress_text.setText(res.getString(R.string.downloadlist_progress,
                    globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            holder.state_text.setText(state);

            // Paused and failed rows show a play icon, moving rows hide the button because no
            // action applies, and every other state shows pause.
            if(StringUtils.equals(state, "PAUSE")) {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_play_arrow_black_48px));
            }
            else if(StringUtils.equals(state, "FAILED")) {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_play_arrow_black_48px));
            }
            else if(StringUtils.equals(state, "MOVING")) {
                holder.startPause.setVisibility(View.GONE);
            }
            else {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_pause_black_48px));
            }

            // Acts on the state captured at bind time: PAUSE sends DOWNLOAD_RESUME, FAILED sends
            // DOWNLOAD_START and DOWNLOADING sends DOWNLOAD_PAUSE. Any other state sends nothing.
            holder.startPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(StringUtils.equals(state, "PAUSE")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_RESUME);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    }
                    else if(StringUtils.equals(state, "FAILED")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_START);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    }
                    else if(StringUtils.equals(state, "DOWNLOADING")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_PAUSE);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    }
                }
            });
        }

        // Reads the state fresh from the database, so a row that is downloading at tap time never
        // opens its menu.
        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!StringUtils.equals(downloadDB.getState(fileid), "DOWNLOADING")) {
                    if (itemselected != -1) {
                        // Another row's menu is open: rebinding that row through closeMenu hides
                        // it, then this row's menu opens.
                        if (itemselected != position) {
                            closeMenu(itemselected);
                            holder.layout_menu.setVisibility(View.VISIBLE);
                            itemselected = position;

                            // A failed download shows its stored error message each time its menu
                            // opens.
                            if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                                final String msg = downloadDB.getMsg(fileid);
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            // Tapping the row whose menu is already open closes it.
                            holder.layout_menu.setVisibility(View.GONE);
                            itemselected = -1;
                        }
                    } else {
                        holder.layout_menu.setVisibility(View.VISIBLE);
                        itemselected = position;

                        if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                            final String msg = downloadDB.getMsg(fileid);
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        holder.layout_discard_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved so that deleteFile can take this row out of downloadList once the deletion
                // runs.
                removePosition = position;
                dialog_discard(fileid, filename);
            }
        });

        holder.layout_view_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ViewFiles.class);
                intent.putExtra("fileid", fileid);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

    }

    /**
     * Only asks for confirmation. Yes goes on to discard_file and Close just dismisses; leaving
     * without Yes keeps removePosition set.
     */
    public void dialog_discard(final String fileid, final String filename) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage( res.getString(R.string.downloadlist_discard_dialog, filename))
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        discard_file(fileid);
                    }
                })
                .setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unfinished downloads are handed to DownloadService as DOWNLOAD_STOP, and nothing is removed
     * here; a finished one is deleted at once with an empty report prefix.
     */
    public void discard_file(final String downloadId) {

        if(!StringUtils.equals(downloadDB.getState(downloadId), "FINISHED")) {

            Intent intent = new Intent(activity, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_STOP);
            intent.putExtra("fileid", downloadId);
            activity.startService(intent);

        }
        else {
            deleteFile(downloadId, "");
        }
    }

    /**
     * Appends one result line to reporting, so a caller can pass earlier lines and have them shown
     * in the same toast. When a record exists it is removed from the database whether the file was
     * deleted, failed to delete or was missing.
     */
    public void deleteFile(final String downloadId, final String reporting) {

        String s;
        final HashMap<String, String> data = downloadDB.getDataDownload(downloadId);
        // An empty map means the database holds no record for this id, and the message names the
        // id instead of a filename.
        if (data.size() != 0) {
            final String filename = data.get("filename");
            final String filepath = data.get("filepath");
            final File file;
            // The same rule as the progress row: a finished or moving file is at its final path,
            // any other follows the current copy-file preference.
            final String state = downloadDB.getState(downloadId);
            if(smartPreferences.getCopyFile() && !StringUtils.equals(state, "FINISHED") && !StringUtils.equals(state, "MOVING")) {
                file = new File(tmpPath + "/" + filename);
            } else {
                file = new File(filepath + "/" + filename);
            }

            if (file.exists()) {
                if (file.delete()) {
                    s = reporting + res.getString(R.string.downloadlist_deletefile_success ,filename)+"\n";
                } else {
                    s = reporting + res.getString(R.string.downloadlist_deletefile_failed ,filename)+"\n";
                }
            } else {
                s = reporting + res.getString(R.string.downloadlist_deletefile_filenotfound ,filename)+"\n";
            }
            downloadDB.removeDownload(downloadId);
        } else {
            s = reporting + res.getString(R.string.downloadlist_deletefile_notlist, downloadId)+"\n";
        }

        // Only a removal started from this adapter's discard entry carries a position. It is
        // copied and cleared before use, so a later call cannot remove the same index again.
        if (removePosition > -1) {
            final int pos = removePosition;
            removePosition = -1;
            if (downloadList.size() != 0) {
                downloadList.remove(pos);
            }
            if (getItemCount() != 0) {
                if (pos != 0) {
                    notifyItemRemoved(pos);
                }
            }
        }
        // A full refresh runs in every case, which also redraws the rows whose positions shifted
        // after the removal.
        notifyDataSetChanged();
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebinding the row is enough to close its menu, because onBindViewHolder always sets
     * layout_menu to GONE.
     */
    public void closeMenu(final int pos) {
        notifyItemChanged(pos);
    }

    public void reportRemove(final String fileid, final String reporting) {
        deleteFile(fileid, reporting);
    }

    /**
     * Takes a file id; an id that matches no row is ignored.
     */
    public void updateProgress(final String downloadId) {
        final int pos = getIndexOFValue(downloadId);
        if(pos!=-1) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Linear scan that returns the first row whose map holds the value under any key, not only
     * fileid. A value equal to some row's filename would therefore match that row. Returns -1 when
     * no row matches.
     */
    public int getIndexOFValue(final String value) {
        int index = 0;
        int hasil = -1;
        for (HashMap<String, String> map : downloadList) {
            if (map.containsValue(value)) {
                hasil = index;
                break;
            }
            index++;
        }
        return hasil;
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Looks up every view of an inflated row once, so each bind only sets content and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumb;
        private final TextView name;
        private final TextView infofile;
        private final ProgressBar processbar;
        private final RelativeLayout progressinfo;
        private final TextView progress_text;
        private final TextView state_text;
        private final ImageView startPause;
        private final LinearLayout layout_content;
        private final LinearLayout layout_menu;
        private final LinearLayout layout_discard_text;
        private final LinearLayout layout_view_text;
        private final LinearLayout layout_open_with_text;
        private final LinearLayout layout_play_text;

        public ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            infofile = itemView.findViewById(R.id.fileinfo);
            processbar = itemView.findViewById(R.id.processbar);
            progressinfo = itemView.findViewById(R.id.progressinfo);
            progress_text = itemView.findViewById(R.id.progress_text);
            state_text = itemView.findViewById(R.id.state_text);
            startPause = itemView.findViewById(R.id.startPause);
            layout_content = itemView.findViewById(R.id.layout_content);
            layout_menu = itemView.findViewById(R.id.layout_menu);
            layout_discard_text = itemView.findViewById(R.id.layout_discard_text);
            layout_view_text = itemView.findViewById(R.id.layout_view_text);
            layout_open_with_text = itemView.findViewById(R.id.layout_open_with_text);
            layout_play_text = itemView.findViewById(R.id.layout_play_text);
        }
    }

}
