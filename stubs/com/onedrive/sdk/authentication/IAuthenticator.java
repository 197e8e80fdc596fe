/*
 * Stand-in for com.onedrive.sdk.authentication.IAuthenticator (OneDrive SDK for Android, not served by
 * any registry): signs the one local account in and out.
 */
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public interface IAuthenticator {
    /** Signs the local account in (synchronously); throws ClientException when it cannot. */
    void login(Activity activity) throws ClientException;

    /** Display name of the signed-in account, or null when signed out. */
    String getAccountName();

    /** Signs out and reports success through the callback (on the main thread). */
    void logout(ICallback<Void> callback);
}
