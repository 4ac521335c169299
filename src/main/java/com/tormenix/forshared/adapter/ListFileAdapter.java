/*
 * Lists remote file entries, each map giving id, name, size, modified, thumbnailUrl and an
 * optional hits count; tapping an entry opens ViewFiles for that id. insertItem appends new
 * entries and skips ids it has already added. Whenever the list size reaches a multiple of ten, it
 * also appends a marker map with content adcontent. onBindViewHolder renders a marker as a banner
 * ad instead of file content, and both row kinds share one layout, switching which part is
 * visible.
 */
package com.tormenix.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AdSize;
import com.tormenix.forshared.R;
import com.tormenix.forshared.activity.ViewFiles;
import com.tormenix.forshared.utils.Facebook;
import com.tormenix.forshared.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ListFileAdapter extends RecyclerView.Adapter<ListFileAdapter.ViewHolder> {

    /**
     * Ids added through insertItem, used only to reject duplicates; entries already in listitems
     * at construction are not recorded here.
     */
    private final ArrayList<String> listFile;
    private ArrayList<HashMap<String, String>> listitems;
    private final Context context;
    private final Resources res;
    private final Activity activity;
    private final int resID;

    private final GlobalUtils globalUtils;
    private final Facebook facebook;

    public ListFileAdapter(final Context context, final ArrayList<HashMap<String, String>> listitems,
                           final Resources res, final GlobalUtils globalUtils, final Facebook facebook) {
        this.context = context;
        this.res = res;
        this.listitems = listitems;
        this.globalUtils = globalUtils;
        this.facebook = facebook;
        activity = (Activity) context;
        listFile = new ArrayList<>();
        resID = R.drawable.disc_logo;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_file_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {

        final HashMap<String, String> map = listitems.get(i);
        final String content = map.get("content");
        // Marker rows hold no other keys, so the file fields are read only in the content branch.
        if(StringUtils.equals(content, "adcontent")) {
            viewHolder.fbads.setVisibility(View.VISIBLE);
            viewHolder.contentLayout.setVisibility(View.GONE);
            facebook.setBanner(viewHolder.fbads, AdSize.BANNER_HEIGHT_50);
        }
        else {
            viewHolder.fbads.setVisibility(View.GONE);
            viewHolder.contentLayout.setVisibility(View.VISIBLE);

            final String id = map.get("id");
            final String name = map.get("name");
            // Long.valueOf throws NumberFormatException when size is missing or not numeric.
            final Long size = Long.valueOf(map.get("size"));
            final String modified = map.get("modified");
            final String thumbnailUrl = map.get("thumbnailUrl");
            final String hit = map.get("hits");
            // Entries without a hits key show 0.
            String hits = "0";
            if (hit != null) {
                hits = hit;
            }

            viewHolder.name.setText(name);

            if(!thumbnailUrl.isEmpty()) {
                Glide.with(context)
                        .load(thumbnailUrl)
                        .centerCrop()
                        .override(64, 64)
                        .placeholder(resID)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.thumb);
            }
            else {
                // Clearing cancels any pending load into this recycled view, so a late image
                // cannot overwrite the placeholder.
                Glide.clear(viewHolder.thumb);
                viewHolder.thumb.setImageResource(resID);
            }

            final DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // The pattern uses "HH", the 24-hour clock.
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
            // Joda parses modified as an ISO-8601 string; a string without an offset is read in
            // the device zone, and null gives the current time.
            final DateTime datetime = new DateTime(modified, timeZone);
            String dateoutput = formatter.print(datetime);
            String filesize = globalUtils.readableFileSize(size);

            viewHolder.name.setText(name);
            viewHolder.info.setText(res.getString(R.string.viewfolder_fileinfo, dateoutput, filesize, hits));

            viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ViewFiles.class);
                    intent.putExtra("fileid", id);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Null, empty or already inserted ids are ignored. The file goes at the end and is announced
     * before the ad check, so an ad row always lands right after the file that triggered it.
     */
    public void insertItem(HashMap<String, String> map, String fileID) {

        if(fileID!=null && !fileID.isEmpty() && !listFile.contains(fileID)) {

            //insert normal content
            int sposition = listitems.size();
            listitems.add(sposition, map);
            notifyItemInserted(sposition);
            listFile.add(fileID);

            //insert adscontent
            if(listitems.size() % 10 == 0) {
                final HashMap<String, String> admap = new HashMap<>();
                admap.put("content", "adcontent");
                int adsposition = listitems.size();
                listitems.add(adsposition, admap);
                notifyItemInserted(adsposition);
            }
        }
    }

    /**
     * Caches the views of one row, which holds both the file content layout and the ad container.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout contentLayout;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;

        public ViewHolder(final View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.filecontent);
            thumb = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            fbads = itemView.findViewById(R.id.fbads);
        }

    }
}
