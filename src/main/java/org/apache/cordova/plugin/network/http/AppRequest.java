/*
 * Keeps one OkHttpClient for the process, created lazily. Both methods lock the class, so callers
 * racing on first use still get the same client; FileDownloader takes its client from here.
 */
package org.apache.cordova.plugin.network.http;

import okhttp3.OkHttpClient;

/**
 * Holds the app's one shared HTTP client.
 */
public class AppRequest {
    private static OkHttpClient client;

    public static synchronized void init() {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    /** The shared client, made on first use when init has not run. */
    public static synchronized OkHttpClient getClient() {
        init();
        return client;
    }
}
