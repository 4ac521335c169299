/*
 * Shows web search results as RecyclerView rows mixed with ad banners, using one row layout that
 * holds both a file block and an ad container. Results arrive through insertItem, which skips IDs
 * it has already seen and appends a dataType=adcontent marker map after some insertions.
 * onBindViewHolder shows the title and URL for each result row and picks a placeholder icon from
 * its filetype. It loads the thumbnail with Glide when one is given. Tapping a row hands the row's
 * URL to ValidationUrl through addUrl followed by isValid.
 */
package com.tormenix.forshared.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.tormenix.forshared.utils.Facebook;
import com.tormenix.forshared.utils.ImageVector;
import com.tormenix.forshared.utils.SmartPreferences;
import com.tormenix.forshared.utils.ValidationUrl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchGoogleAdapter extends RecyclerView.Adapter<SearchGoogleAdapter.ViewHolder> {

    private final Context context;
    /**
     * Backing list shared with the caller; ad rows are maps holding only dataType=adcontent.
     */
    private ArrayList<HashMap<String, String>> listitems;
    private final Resources res;
    private final Activity activity;
    /**
     * IDs already inserted, checked by insertItem so a repeated ID adds no row; ad rows are not
     * recorded here.
     */
    private final ArrayList<String> listFile;
    private final Facebook facebook;

    private final SmartPreferences smartPreferences;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout filecontent;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;


        public ViewHolder(View itemView) {
            super(itemView);

            filecontent = itemView.findViewById(R.id.filecontent);
            thumb = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            fbads = itemView.findViewById(R.id.fbads);

        }

    }

    public SearchGoogleAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Facebook facebook, SmartPreferences smartPreferences, Resources res) {
        this.context = context;
        this.facebook = facebook;
        this.listitems = listitems;
        this.res = res;
        this.smartPreferences = smartPreferences;

        // Construction requires an Activity context; anything else fails this cast.
        this.activity = (Activity) this.context;
        this.listFile = new ArrayList<String>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> map = listitems.get(position);

        // Ad rows are recognised by the dataType key, matching the marker that insertItem writes.
        String content = map.get("dataType");
        if (StringUtils.equals(content, "adcontent")) {
            // Both visibilities are set each time, because a recycled holder may come from the
            // other row type.
            holder.filecontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);

            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.filecontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String titleNoFormatting = map.get("titleNoFormatting");
            final String unescapedUrl = map.get("unescapedUrl");
            String filetype = map.get("filetype");
            String thumbnail = map.get("thumb");

            holder.name.setText(titleNoFormatting);
            holder.info.setText(unescapedUrl);

            // The icon is chosen per row: file_audio gets the disc icon, and any other or missing
            // filetype gets the unknown-file icon. A new drawable is built on every bind.
            Drawable defaultIcon;

            if (filetype != null && !filetype.isEmpty()) {
                if (StringUtils.equals(filetype, "file_audio")) {
                    defaultIcon = new ImageVector().getDrawable(this.context, this.res, R.drawable.compact_disc);
                } else {
                    defaultIcon = new ImageVector().getDrawable(this.context, this.res, R.drawable.ic_file_unknow);
                }
            } else {
                defaultIcon = new ImageVector().getDrawable(this.context, this.res, R.drawable.ic_file_unknow);
            }

            // thumb may be missing or empty; either case falls back to the placeholder icon.
            if (thumbnail != null && !thumbnail.isEmpty()) {
                Glide.with(context)
                        .load(thumbnail)
                        .centerCrop()
                        .override(64, 64)
                        .placeholder(defaultIcon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                // Clearing cancels any pending Glide load on this recycled ImageView, so an
                // earlier row's image cannot replace the icon set next.
                Glide.clear(holder.thumb);
                holder.thumb.setImageDrawable(defaultIcon);
            }

            holder.filecontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new ValidationUrl is built on each tap, using the URL captured when the
                    // row was bound.
                    ValidationUrl validationUrl = new ValidationUrl(context);

                    validationUrl.addUrl(unescapedUrl);
                    validationUrl.isValid();
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * fileID must be non-null, non-empty and not yet seen, otherwise nothing is added.
     */
    public void insertItem(HashMap<String, String> map, String fileID) {
        if (fileID != null && !fileID.isEmpty() && !listFile.contains(fileID)) {
            int position = listitems.size();

            listitems.add(position, map);
            notifyItemInserted(position);

            listFile.add(fileID);


            // The size includes ad rows, so the first ad follows the 10th result, which brings the
            // size to 10 and then 11 with the ad. The next ad comes when the size reaches 20, nine
            // results later.
            if ( listitems.size() % 10 == 0) {
                HashMap<String, String> admap = new HashMap<String, String>();
                admap.put("dataType", "adcontent");

                int adposition = listitems.size();
                listitems.add(adposition, admap);
                notifyItemInserted(adposition);
            }
        }
    }
}
