/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null rather than throwing
 * when anything fails. downloadImage asks getHttpStream for the response body, which is handed
 * back only for a 200 status, then decodes it and closes the stream.
 */
package com.pelberex.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {
    static final String TAG = "BitmapLoader";

    /**
     * Returns null if the stream could not be opened, if decodeStream yields null, or if any
     * exception occurs; each case is logged.
     */
    public static Bitmap downloadImage(String url) {
        Bitmap result = null;
        Log.v(TAG, "Download Image: " + url);
        try {
            final InputStream stream = getHttpStream(url);
            if (stream == null) {
                Log.e(TAG, "Download image failed: stream is null");
            } else {
                Bitmap bitmap;
                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // A sample size of 1 decodes at full resolution, with no downscaling.
                    bmOptions.inSampleSize = 1;
                    bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
                } finally {
                    stream.close();
                }
                result = bitmap;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Download image failed", ex);
        }
        return result;
    }

    /**
     * Returns the body stream only when the status code is exactly 200 (HTTP_OK). Any other
     * status, such as 204 or 301, or an exception while connecting, yields null; closing a
     * returned stream is left to the caller.
     */
    private static InputStream getHttpStream(String urlString) {
        InputStream stream = null;
        Log.i(TAG, "getHttpStream for: " + urlString);
        try {
            URL url = new URL(urlString);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            final int responseCode = httpConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Get HTTP stream failed with responce code:" + responseCode);
            } else {
                stream = httpConnection.getInputStream();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "getHttpStream failed", ex);
        }
        return stream;
    }

}
