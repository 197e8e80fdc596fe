/*
 * Stand-in for google-http-client-android's com.google.api.client.extensions.android.http.AndroidHttp
 * (that library is left out of the build). There is no network here: the transport it gives answers
 * in process, as the Drive v3 server would, the REST calls the app makes through the Drive client
 * (about.get), from the local drive <cloud.dir>/googledrive.
 */
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public class AndroidHttp {

    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new LocalDriveTransport();
    }
}
