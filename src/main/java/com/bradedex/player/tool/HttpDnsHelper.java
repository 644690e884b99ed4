package com.bradedex.player.tool;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The one place where the app opens its HTTP connections. Host names are resolved by the
 * system's resolver, so a connection is a plain URL.openConnection, and the JVM's proxy settings
 * (http.proxyHost/http.proxyPort) apply to every request made through here.
 */
public class HttpDnsHelper {
    private static final HttpDnsHelper SERVICE = new HttpDnsHelper();

    private HttpDnsHelper() {
    }

    /** The system resolver needs no setup, so every caller shares one service. */
    public static HttpDnsHelper getHttpDnsService(Context context) {
        return SERVICE;
    }

    /** Called once the user has accepted the agreement; the system resolver needs no warm-up. */
    public static void preload(Context context) {
        getHttpDnsService(context);
    }

    public static HttpURLConnection openHttpConnection(String url) throws IOException, URISyntaxException {
        // Through URI first, so non-ASCII characters in the path are escaped as FileTransfer does.
        return (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
    }
}
