/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.Auth: the sign-in API. Sign-in
 * is not rebuilt: the sign-in "screen" signs in the one local account (system properties
 * cloud.account.name and cloud.account.email).
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.LocalGoogle;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new LocalSignInApi();

    private Auth() {
    }

    private static final class LocalSignInApi implements GoogleSignInApi {

        private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Ignores data and always returns a successful result for the local account, unlike
            // Play services, which reads the outcome, success or failure, from the returned
            // intent.
            GoogleSignInAccount account = new GoogleSignInAccount(LocalGoogle.accountName(), LocalGoogle.accountEmail());
            return new GoogleSignInResult(account, new Status(0));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return LocalGoogle.done(new Status(0));
        }
    }
}
