/*
 * Stand-in for com.onedrive.sdk.core.ClientException (OneDrive SDK for Android, not served by any
 * registry): the unchecked error every failed request of the local drive throws or reports.
 * The message starts with the service's error code (e.g. "itemNotFound: ...").
 */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
