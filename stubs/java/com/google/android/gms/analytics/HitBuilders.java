// Stand-in for the analytics SDK class of the same name (analytics are not rebuilt here): it sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        /**
         * Returns an empty map, where the SDK's builder fills in the hit's fields.
         */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
