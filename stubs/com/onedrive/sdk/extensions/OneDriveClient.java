/*
 * Stand-in for com.onedrive.sdk.extensions.OneDriveClient (OneDrive SDK for Android, not served by any registry):
 * a client of the local drive (see LocalDrive). Builder.loginAndBuildClient signs the local account in
 * through the configured authenticator and hands the client to the callback on the main thread.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.MainThreadCallbacks;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.logger.ILogger;

public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;

    OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    @Override
    public ILogger getLogger() {
        return config.getLogger();
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            IOneDriveClient client;
            try {
                if (config == null || config.getAuthenticator() == null) {
                    throw new ClientException("authenticationFailure: no client configuration", null);
                }
                config.getAuthenticator().login(activity);
                LocalDrive.rootDir();
                client = new OneDriveClient(config);
            } catch (ClientException e) {
                MainThreadCallbacks.failure(callback, e);
                return;
            }
            MainThreadCallbacks.success(callback, client);
        }
    }
}
