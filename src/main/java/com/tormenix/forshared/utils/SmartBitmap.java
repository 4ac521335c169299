/*
 * Downloads and decodes one image off the main thread, then passes both the bitmap and the error
 * text to the listener in one main-thread call. The error field is written in doInBackground and
 * read in onPostExecute, and AsyncTask's ordering makes the written value visible there. A network
 * failure and undecodable bytes both give a null bitmap; only the text tells them apart.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads one image by URL: the bitmap, or null and the error text.
 */
public class SmartBitmap extends AsyncTask<Void, Void, Bitmap> {

    private final String url;
    private final onBitmapResponse response;
    private String error;

    public interface onBitmapResponse {
        void onBitmapComplete(Bitmap bitmap, String error);
    }

    public SmartBitmap(Context context, String url, onBitmapResponse response) {
        this.url = url;
        this.response = response;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                error = "not an image: " + url;
            }
            return bitmap;
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        response.onBitmapComplete(bitmap, error);
    }
}
