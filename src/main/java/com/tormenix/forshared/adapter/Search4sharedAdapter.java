/*
 * Binds a growing list of search-result maps to RecyclerView rows, where each row is either a file
 * entry or an ad banner. Callers append results through insertItem, which skips IDs it has already
 * seen and appends an ad marker map after some insertions. onBindViewHolder checks the "content"
 * key to decide which half of the shared row layout to show. File rows show a thumbnail or default
 * icon, the modified time, size and hits, and a tap opens ViewFiles with the file ID. The list
 * given to the constructor is the adapter's backing store and is changed in place.
 */
package com.tormenix.forshared.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import com.tormenix.forshared.utils.ImageVector;
import com.tormenix.forshared.utils.SmartPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Search4sharedAdapter extends RecyclerView.Adapter<Search4sharedAdapter.ViewHolder> {

    private final Context context;
    /**
     * Backing list shared with the caller; each map is one row, and ad rows hold only
     * content=adcontent.
     */
    private ArrayList<HashMap<String, String>> listitems;
    private final GlobalUtils globalUtils;
    private final Resources res;
    /**
     * Built once in the constructor and reused as the placeholder and fallback for every file row.
     */
    private final Drawable defaultIcon;
    private final Activity activity;
    /**
     * IDs already inserted, checked by insertItem so a repeated ID adds no row; ad rows are never
     * recorded here.
     */
    private final ArrayList<String> listFile;
    private final Facebook facebook;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout filecontent;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;


        /**
         * Every row inflates the same layout, which holds both the file block and the ad
         * container, and binding toggles which one is visible.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            filecontent = itemView.findViewById(R.id.filecontent);
            thumb = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            fbads = itemView.findViewById(R.id.fbads);

        }

    }

    public Search4sharedAdapter(Context context, ArrayList<HashMap<String, String>> listitems, GlobalUtils globalUtils, Resources res, Facebook facebook, SmartPreferences smartPreferences) {
        this.context = context;
        this.globalUtils = globalUtils;
        this.res = res;
        this.listitems = listitems;
        this.facebook = facebook;

        // The context must be an Activity, because clicks start ViewFiles and set the transition
        // through it; any other Context fails this cast.
        this.activity = (Activity) context;
        this.listFile = new ArrayList<String>();
        this.defaultIcon = new ImageVector().getDrawable(this.context, this.res, R.drawable.compact_disc);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> map = listitems.get(position);

        String content = map.get("content");
        // Both branches set both visibilities, because a recycled holder may arrive from the other
        // row type.
        if (StringUtils.equals(content, "adcontent")) {
            holder.filecontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);

            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.filecontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String id = map.get("id");

            String name = map.get("name");
            // size must be present and parse as a long.
            Long size = Long.valueOf(map.get("size"));
            String modified = map.get("modified");
            String thumbnailUrl = map.get("thumbnailUrl");
            // hits is optional and shows as 0 when the key is absent.
            String hit = map.get("hits");
            String hits = "0";
            if (hit != null) {
                hits = hit;
            }

            holder.name.setText(name);

            // thumbnailUrl must be non-null here; an empty string selects the default icon.
            if (!thumbnailUrl.isEmpty()) {
                Glide.with(context)
                        .load(thumbnailUrl)
                        .centerCrop()
                        .override(64, 64)
                        .placeholder(defaultIcon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                // Clearing cancels any Glide request left on this recycled ImageView, so a late
                // load cannot replace the default icon.
                Glide.clear(holder.thumb);
                holder.thumb.setImageDrawable(defaultIcon);
            }

            DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
            // Joda reads modified as an ISO-8601 string and prints it as day-month-year with
            // 24-hour time in the device's default zone.
            DateTime datetime = new DateTime(modified, timeZone);
            String dateoutput = formatter.print(datetime);
            String filesize = globalUtils.readableFileSize(size);

            holder.name.setText(name);
            // The format string takes date, readable size and hit count, in that order.
            holder.info.setText(res.getString(R.string.search_4shared_fileinfo, dateoutput, filesize, hits));

            holder.filecontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ViewFiles.class);
                    // id is final so the listener can capture it, and ViewFiles receives it under
                    // the fileid extra.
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
     * fileID must be non-null, non-empty and unseen, otherwise the call does nothing.
     */
    public void insertItem(HashMap<String, String> map, String fileID) {
        if (fileID != null && !fileID.isEmpty() && !listFile.contains(fileID)) {
            int position = listitems.size();

            listitems.add(position, map);
            notifyItemInserted(position);

            listFile.add(fileID);


            // The size also counts ad rows. After the 10th file the list reaches 10 and an ad
            // makes it 11. The 9th file after that brings it to 20 and adds the next ad, so later
            // ads follow every nine files.
            if ( listitems.size() % 10 == 0) {
                HashMap<String, String> admap = new HashMap<String, String>();
                admap.put("content", "adcontent");

                int adposition = listitems.size();
                listitems.add(adposition, admap);
                notifyItemInserted(adposition);
            }
        }
    }
}
