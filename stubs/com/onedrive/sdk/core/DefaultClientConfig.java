/*
 * Stand-in for com.onedrive.sdk.core.DefaultClientConfig (OneDrive SDK for Android, not served by any
 * registry): a configuration holding the authenticator and a logger writing to android.util.Log.
 */
package com.onedrive.sdk.core;

import android.util.Log;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

/**
 * Unlike the SDK's own DefaultClientConfig, which also supplies an HTTP provider, executors and a
 * serializer, this one holds only the authenticator and a logger.
 */
public final class DefaultClientConfig implements IClientConfig {
    private final IAuthenticator authenticator;
    private final ILogger logger = new AndroidLogger();

    private DefaultClientConfig(IAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        if (authenticator == null) {
            throw new IllegalArgumentException("authenticator");
        }
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    private static final class AndroidLogger implements ILogger {
        private volatile LoggerLevel level = LoggerLevel.Error;

        @Override
        public void setLoggingLevel(LoggerLevel level) {
            this.level = level == null ? LoggerLevel.Error : level;
        }

        @Override
        public LoggerLevel getLoggingLevel() {
            return level;
        }

        @Override
        public void logDebug(String message) {
            if (level == LoggerLevel.Debug) {
                Log.d("OneDriveSDK", message);
            }
        }
    }
}
