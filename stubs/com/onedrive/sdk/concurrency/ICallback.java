/*
 * Stand-in for com.onedrive.sdk.concurrency.ICallback (OneDrive SDK for Android, not served by any
 * registry): the result of an asynchronous call.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<T> {
    void success(T result);

    void failure(ClientException ex);
}
