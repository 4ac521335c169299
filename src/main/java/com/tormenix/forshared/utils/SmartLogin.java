/*
 * Requests a token pair from the app server with action getToken through SmartConnection and, on a
 * valid answer, stores it with SmartPreferences.updateToken. The listener is optional: the
 * constructor path runs without one, so only the stored tokens change. The listener field is read
 * only when an answer arrives. Calling getLoginResponse on an instance built with login true
 * therefore starts a second request, and the listener receives both results.
 */
package com.tormenix.forshared.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a fresh token pair from the app server into SmartPreferences. Built with login true it logs
 * in at once; getLoginResponse logs in and reports the result.
 */
public class SmartLogin {

    private final Context context;
    private LoginResponse loginResponse;

    public interface LoginResponse {
        void onConnectionFinish(boolean error, String errorInfo);
    }

    public SmartLogin(Context context, boolean login) {
        this.context = context;
        if (login) {
            login();
        }
    }

    public void getLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
        login();
    }

    private void login() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "getToken");
        } catch (JSONException ignore) {
        }
        new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
            @Override
            public void onConnectionStart() {
            }

            @Override
            public void onConnectionFinish(JSONObject smartContent) {
                // errorInfo starts as the no-answer text and becomes the server's msg, or "token
                // missing", once a reply exists. It is cleared only on success. So {"error":
                // false} without tokens reports "token missing".
                String errorInfo = "no answer from the server";
                if (smartContent != null) {
                    errorInfo = smartContent.optString("msg", "token missing");
                    String token = smartContent.optString("oauth_token");
                    String secret = smartContent.optString("oauth_token_secret");
                    // A reply without an error key counts as failed, because the default passed is
                    // true.
                    if (!smartContent.optBoolean("error", true) && !token.isEmpty() && !secret.isEmpty()) {
                        new SmartPreferences(context).updateToken(token, secret);
                        errorInfo = null;
                    }
                }
                if (loginResponse != null) {
                    loginResponse.onConnectionFinish(errorInfo != null, errorInfo);
                }
            }
        }).execute();
    }
}
