/*
 * Stand-in for com.onedrive.sdk.authentication.MSAAuthenticator (OneDrive SDK for Android, not served by
 * any registry). There is no Microsoft account service here: login signs in the one local account,
 * whose display name is the system property cloud.account.name (default "Local User"); logout clears it.
 */
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.MainThreadCallbacks;
import com.onedrive.sdk.core.ClientException;

public abstract class MSAAuthenticator implements IAuthenticator {
    private volatile String accountName;

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public void login(Activity activity) throws ClientException {
        String clientId = getClientId();
        if (clientId == null || clientId.isEmpty()) {
            throw new ClientException("authenticationFailure: no client id", null);
        }
        accountName = System.getProperty("cloud.account.name", "Local User");
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public void logout(ICallback<Void> callback) {
        accountName = null;
        MainThreadCallbacks.success(callback, null);
    }
}
