// Stand-in for Google's app indexing API, which no registry here serves: it records the view
// actions started and ended on a client, and contacts nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    /** The API a client is built with. */
    public static final Object API = "AppIndex.API";

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {
        /** The client of the last action started, that action, and the last one ended. */
        public GoogleApiClient client;
        public Action          started, ended;

        public void start(GoogleApiClient client, Action action) {
            this.client = client;
            started = action;
        }

        public void end(GoogleApiClient client, Action action) {
            // The client is ignored here, unlike in the real API.
            ended = action;
        }
    }
}
