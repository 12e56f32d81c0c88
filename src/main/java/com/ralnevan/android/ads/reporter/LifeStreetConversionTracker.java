/*
 * Sends one install conversion as an HTTP GET on a background thread: the constructor reads the
 * tracking URL, and execute(referrer) builds the request from that URL, the app's package name and
 * the referrer. The task's result is TRUE only when the server answers with a 2xx status, and
 * FALSE when the URL is missing or the request fails.
 */
package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.ads.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports an install conversion, with its referrer, to the LifeStreet tracking URL in the
 * background. The URL is the string resource _ad_LifeStreetTrackingUrl; without it nothing is
 * sent.
 *
 * <string name="_ad_LifeStreetTrackingUrl">--------</string>
 */
public class LifeStreetConversionTracker extends AsyncTask<String, Void, Boolean> {

    private final Context context;

    private final String trackingUrl;

    /**
     * Reads the tracking URL now, on the caller's thread.
     */
    public LifeStreetConversionTracker(Context context) {
        // Keeps the application context rather than the caller's, since the task can outlive an
        // activity that started it.
        this.context = context.getApplicationContext();
        this.trackingUrl = Util.getString(context, "_ad_LifeStreetTrackingUrl");
    }

    @Override
    protected Boolean doInBackground(String... referrers) {
        // Util.getString gives null both for a missing resource and for an empty one, so neither
        // case sends a request.
        if (trackingUrl == null) {
            Log.e(getClass().getSimpleName(), "Tracking URL is missing from strings.xml");
            return Boolean.FALSE;
        }
        // Only the first argument is used; with no arguments, or a null one, the referrer
        // parameter is left out.
        final String referrer = referrers.length > 0 ? referrers[0] : null;
        // Parameters are added after any query the configured URL already has, and Uri.Builder
        // encodes their values.
        final Uri.Builder uri = Uri.parse(trackingUrl).buildUpon();
        uri.appendQueryParameter("package", context.getPackageName());
        if (referrer != null) {
            uri.appendQueryParameter("referrer", referrer);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod("GET");
            final int status = connection.getResponseCode();
            if (TrackingReceiver.reporterLoggingEnabled()) {
                Log.v(getClass().getSimpleName(), "Conversion sent, status " + status);
            }
            // For example, 200 or 204 gives TRUE, while 302 or 500 gives FALSE; redirects count as
            // failure here.
            return status >= 200 && status < 300;
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Conversion could not be sent", e);
            return Boolean.FALSE;
        } finally {
            // The connection is still null when building the URL or opening the connection throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
