/*
 * Stand-in for com.onedrive.sdk.logger.LoggerLevel (OneDrive SDK for Android, not served by any
 * registry): Debug logs every request of the local drive, Error (the default) logs none.
 */
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error,
    Debug
}
