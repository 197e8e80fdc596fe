/*
 * Stand-in for com.onedrive.sdk.concurrency.IProgressCallback (OneDrive SDK for Android, not served by
 * any registry): a callback that also hears how many bytes of an upload have been sent.
 */
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<T> extends ICallback<T> {
    void progress(long current, long max);
}
