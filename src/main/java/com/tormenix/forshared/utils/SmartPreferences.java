/*
 * Keeps the app's settings in one private preferences file: the token pair for API calls, the
 * download folder and copy flag, and flags and a timestamp for the rate prompt and the storage
 * tutorial. Getters return a default for any key never written. Every write uses apply, which
 * updates memory at once and reaches disk in the background.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class SmartPreferences {

    private final SharedPreferences preferences;

    public SmartPreferences(Context context) {
        preferences = context.getSharedPreferences("forshared", Context.MODE_PRIVATE);
    }

    public String get_oauth_token() {
        // Empty until a login stores a token; the secret below behaves the same way.
        return preferences.getString("oauth_token", "");
    }

    public String get_oauth_token_secret() {
        return preferences.getString("oauth_token_secret", "");
    }

    public void updateToken(String oauth_token, String oauth_token_secret) {
        preferences.edit().putString("oauth_token", oauth_token).putString("oauth_token_secret", oauth_token_secret).apply();
    }

    /**
     * The folder downloads end in; the public Music folder until the user picks one.
     */
    public String getSavePath() {
        return preferences.getString("savePath",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
    }

    /**
     * A picked folder: downloads go to the public Downloads folder first and are then copied there.
     */
    public void updateSavePath(String savePath, boolean copyFile) {
        preferences.edit().putString("savePath", savePath).putBoolean("copyFile", copyFile).apply();
    }

    public boolean getCopyFile() {
        return preferences.getBoolean("copyFile", false);
    }

    public boolean getHDThumb() {
        // Nothing in this class writes hdThumb, so through this class it always reads true.
        return preferences.getBoolean("hdThumb", true);
    }

    public boolean getRateShow() {
        return preferences.getBoolean("rateShow", true);
    }

    public void updateRateShow(boolean rateShow) {
        preferences.edit().putBoolean("rateShow", rateShow).apply();
    }

    public Long getRateTime() {
        // Zero until updateRateTime first runs; after that it holds milliseconds since the epoch.
        return preferences.getLong("rateTime", 0L);
    }

    public void updateRateTime() {
        preferences.edit().putLong("rateTime", System.currentTimeMillis()).apply();
    }

    public boolean getSAFtutorial() {
        return preferences.getBoolean("safTutorial", true);
    }

    public void updateSAFtutorial(boolean show) {
        preferences.edit().putBoolean("safTutorial", show).apply();
    }
}
