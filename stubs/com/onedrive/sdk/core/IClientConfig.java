/*
 * Stand-in for com.onedrive.sdk.core.IClientConfig (OneDrive SDK for Android, not served by any
 * registry): what a client is built from.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig {
    IAuthenticator getAuthenticator();

    ILogger getLogger();
}
