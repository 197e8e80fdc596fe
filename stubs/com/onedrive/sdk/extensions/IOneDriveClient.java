/*
 * Stand-in for com.onedrive.sdk.extensions.IOneDriveClient (OneDrive SDK for Android, not served by any registry).
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;

public interface IOneDriveClient {
    DriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();

    ILogger getLogger();
}
