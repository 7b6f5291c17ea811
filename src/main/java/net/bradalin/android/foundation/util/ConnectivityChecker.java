/*
 * Probes an HTTP endpoint with a blocking request and reports whether it answered with a status
 * below 400. A malformed address or any I/O failure counts as unreachable and is logged.
 */
package net.bradalin.android.foundation.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectivityChecker {
    static private final String TAG = ConnectivityChecker.class.getName();

    private ConnectivityChecker() {}

    public static boolean checkHttpEndpoint(String urlString) {
        HttpURLConnection conn = null;
        boolean ret;

        try {
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                int code = conn.getResponseCode();
                // getResponseCode sends the request, so this is network I/O that must stay off the
                // main thread. For example, 200 or 304 gives true, and 404 or 503 gives false.
                ret = code < 400;
            } catch (MalformedURLException e) {
                ret = false;
                Log.w(TAG, "Bad address to check: " + urlString);
            } catch (IOException e) {
                // Assume bad connectivity.
                ret = false;
                Log.w(TAG, "Failed to check: " + urlString, e);
            }
        } finally {
            // Runs even when an exception escapes, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }
}
