/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, as called by
 * google-api-client-android's GoogleAccountCredential: issues local access tokens for a Google
 * account on this device (AccountManager, type com.google); the stand-in Drive transport accepts
 * them until they are invalidated.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.internal.LocalGoogle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("Account name cannot be null or empty");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("Scope cannot be null or empty");
        }
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (accountName.equals(account.name)) {
                return LocalGoogle.issueToken(accountName);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        LocalGoogle.invalidateToken(token);
    }
}
