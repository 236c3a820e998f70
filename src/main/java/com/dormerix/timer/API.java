/*
 * Holds one shared DefaultApi client and points its base path at a local server, or at the
 * production host when VersionProvider reports prod.
 */
package com.dormerix.timer;

import com.dormerix.api.DefaultApi;
import com.dormerix.timer.state.VersionProvider;

public class API {
    public static final DefaultApi instance = new DefaultApi();
    public static final int EVENT_UPDATE_FEED_VERSION = 2;

    /**
     * Call before requests go through instance, so they use the host that getHost picks.
     */
    public static void setup() {
        instance.getApiClient().setBasePath(getHost());
    }

    public static String getHost() {
        String host = "http://localhost:8000";
        if (VersionProvider.isProd()) {
            host = "https://timing-service.example";
        }
        return host;
    }
}
