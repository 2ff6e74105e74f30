/*
 * Fetches the switch server's text for a package name on a new background thread and passes it to
 * a callback. On any failure the error is logged and the callback is never called. SPLASH_URL is a
 * mutable static, so it must be set before showSplash runs.
 */
package com.belnotra.unzip.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * Address of the logo-switch server; the package name is added as the "package" query
     * parameter. Empty until a build or a run sets it.
     */
    public static String SPLASH_URL = "";

    /**
     * onSuccess runs on the worker thread, not the main thread, so a listener that touches views
     * has to post back to the main thread itself.
     */
    public interface onResponseListener {
        void onSuccess(String s);
    }

    /**
     * Asks the switch server on a background thread and hands the response body to the listener.
     * A failed request is only logged.
     */
    public static void showSplash(final String packageName, final onResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The package name is URL-encoded so spaces or '&' cannot break the query.
                    // With SPLASH_URL empty, new URL throws MalformedURLException, which only
                    // reaches the log. An exception thrown by the listener is caught and logged
                    // the same way.
                    URL url = new URL(SPLASH_URL + "?package=" + URLEncoder.encode(packageName, "UTF-8"));
                    connection = (HttpURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = in.read(buffer)) != -1) {
                        body.write(buffer, 0, size);
                    }
                    in.close();
                    listener.onSuccess(body.toString("UTF-8"));
                } catch (Exception e) {
                    LogUtils.e(TAG, "showSplash:" + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
