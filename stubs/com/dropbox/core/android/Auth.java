/*
 * Stand-in for the Dropbox SDK 2.1.2's com.dropbox.core.android.Auth (same name; the project's classes
 * come ahead of the SDK jar). The SDK's one opens Dropbox's sign-in page or app through its AuthActivity
 * and keeps the OAuth 2 token it brings back. Sign-in is not rebuilt here: starting the authentication
 * signs in the one local account at once, with a fresh token that the stand-in requestor
 * (com.dropbox.core.http.OkHttp3Requestor / LocalDropboxServer) accepts.
 */
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.http.LocalDropboxServer;

public class Auth {

    private static volatile String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = LocalDropboxServer.issueToken();
    }

    /** The token of the last started authentication; null while none was started. */
    public static String getOAuth2Token() {
        return token;
    }
}
