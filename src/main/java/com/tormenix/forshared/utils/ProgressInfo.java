/*
 * Owns one indeterminate, cancelable dialog built for the given context. setMsg, showing and diss
 * all act on that same dialog, and repeated showing or diss calls do nothing extra.
 */
package com.tormenix.forshared.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog that screens show while they wait on a server.
 */
public class ProgressInfo {

    private final Context context;
    private final ProgressDialog dialog;

    public ProgressInfo(Context context) {
        this.context = context;
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
    }

    public void setMsg(String msg) {
        dialog.setMessage(msg);
    }

    public void showing() {
        // Showing is skipped for a finishing activity, because adding a window for an activity on
        // its way out can throw. A context that is not an activity gets no such check.
        if (!dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isFinishing())) {
            dialog.show();
        }
    }

    public void diss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
