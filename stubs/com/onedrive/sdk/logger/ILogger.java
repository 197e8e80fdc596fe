/*
 * Stand-in for com.onedrive.sdk.logger.ILogger (OneDrive SDK for Android, not served by any registry).
 */
package com.onedrive.sdk.logger;

public interface ILogger {
    void setLoggingLevel(LoggerLevel level);

    LoggerLevel getLoggingLevel();

    /** Logs a message when the level is Debug. */
    void logDebug(String message);
}
