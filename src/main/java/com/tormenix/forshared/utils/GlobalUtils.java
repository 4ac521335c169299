/*
 * Collects helpers that need a Context for system services or are shared by several screens. They
 * cover the network check, hiding the keyboard, formatting sizes and durations, centring a
 * collapsing app bar, and guessing a file's kind from a link. None of them keeps state beyond the
 * Context.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class GlobalUtils {

    private final Context context;

    public GlobalUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, counts as offline.
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public String readableFileSize(long size) {
        // Zero and negative sizes return early, since log10 is undefined for them.
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is the base-1024 logarithm, truncated. Example: 1536 gives 1.06, so index
        // 1 and 1536/1024 = 1.5, shown as "1.5 KB". 1023 gives index 0 and "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Whole seconds as hours and minutes, "HH:MM".
     */
    public String ConvertSecondToHHMMString(int second) {
        // Leftover seconds are dropped, not rounded: 3725 gives "01:02".
        return String.format("%02d:%02d", second / 3600, (second % 3600) / 60);
    }

    /**
     * Scrolls the expanded app bar half way up, so a tall picture shows its middle.
     */
    public void setAppBarOffset(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            // Example: a total scroll range of 400 px gives an offset of -200.
            behavior.setTopAndBottomOffset(-appBarLayout.getTotalScrollRange() / 2);
            coordinatorLayout.requestLayout();
        }
    }

    /**
     * The kind of file a link points at: the type folder of a 4shared link (mp3, video, photo, ...),
     * else the extension of the link's name. "file_unknown" when neither tells.
     */
    public String FileType(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        // The first segment counts as a type folder only when the path has more than two segments;
        // for example, /mp3/abc/song.html gives "mp3". A shorter path relies on its extension
        // alone.
        String folder = segments.size() > 2 ? segments.get(0).toLowerCase() : "";
        // A link without a path gives an empty extension.
        String ext = FilenameUtils.getExtension(StringUtils.defaultString(uri.getPath())).toLowerCase();
        // Checks run in the order audio, video, image, document, archive, so the first match wins
        // when the folder and the extension disagree.
        if (StringUtils.equalsAny(folder, "mp3", "music", "audio") || StringUtils.equalsAny(ext, "mp3", "m4a", "ogg", "wav", "wma", "flac", "aac")) {
            return "file_audio";
        }
        if (StringUtils.equalsAny(folder, "video") || StringUtils.equalsAny(ext, "mp4", "3gp", "avi", "mkv", "flv")) {
            return "file_video";
        }
        if (StringUtils.equalsAny(folder, "photo") || StringUtils.equalsAny(ext, "jpg", "jpeg", "png", "gif")) {
            return "file_image";
        }
        if (StringUtils.equalsAny(folder, "document", "office", "pdf") || StringUtils.equalsAny(ext, "pdf", "doc", "docx", "txt")) {
            return "file_document";
        }
        if (StringUtils.equalsAny(folder, "rar", "zip") || StringUtils.equalsAny(ext, "rar", "zip", "7z")) {
            return "file_archive";
        }
        return "file_unknown";
    }
}
