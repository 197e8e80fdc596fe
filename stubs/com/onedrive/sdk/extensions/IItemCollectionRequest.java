/*
 * Stand-in for com.onedrive.sdk.extensions.IItemCollectionRequest (OneDrive SDK for Android, not served by any registry):
 * get() lists a page of a folder's children; post(item) creates a folder in it.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

public interface IItemCollectionRequest {
    IItemCollectionPage get() throws ClientException;

    Item post(Item newItem) throws ClientException;
}
