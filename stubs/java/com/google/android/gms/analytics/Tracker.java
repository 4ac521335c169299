// Stand-in for the analytics SDK class of the same name (analytics are not rebuilt here): it sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit, where the SDK queues it for dispatch.
     */
    public void send(Map<String, String> hit) {
    }
}
