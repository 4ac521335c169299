/*
 * Checks a link stored by addUrl and acts on it in the same call. A 4shared link with at least
 * three path segments opens ViewFiles with the second segment as the file id; any other link shows
 * a long toast naming it. addUrl must come first, since isValid reads whatever url was stored
 * last.
 */
package com.tormenix.forshared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.tormenix.forshared.R;
import com.tormenix.forshared.activity.ViewFiles;

import java.util.List;

/**
 * Opens ViewFiles for a file link of 4shared (http://www.4shared.com/TYPE/ID/NAME); any other link
 * gets a message.
 */
public class ValidationUrl {

    private final Context context;
    private String url;

    public ValidationUrl(Context context) {
        this.context = context;
    }

    public void addUrl(String url) {
        this.url = url;
    }

    public boolean isValid() {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        String host = uri.getHost();
        // The host must be 4shared.com itself or end in .4shared.com, so a host like
        // other4shared.com fails. For /mp3/AbC123/song.mp3 the file id passed is AbC123.
        if (host != null && (host.equals("4shared.com") || host.endsWith(".4shared.com")) && segments.size() >= 3) {
            Intent intent = new Intent(context, ViewFiles.class);
            intent.putExtra("fileid", segments.get(1));
            context.startActivity(intent);
            // The slide animation applies only to an activity context.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
            return true;
        }
        Toast.makeText(context, context.getString(R.string.notfilelink, url), Toast.LENGTH_LONG).show();
        return false;
    }
}
