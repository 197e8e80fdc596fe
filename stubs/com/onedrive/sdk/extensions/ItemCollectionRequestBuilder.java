/*
 * Stand-in for the OneDrive SDK's item collection request builder (OneDrive SDK for Android, not served by any registry):
 * the children of a folder, from a position (a page's getNextPage() starts after that page).
 */
package com.onedrive.sdk.extensions;

public class ItemCollectionRequestBuilder {
    private final IOneDriveClient client;
    private final String folderId;
    private final int skip;

    ItemCollectionRequestBuilder(IOneDriveClient client, String folderId, int skip) {
        this.client = client;
        this.folderId = folderId;
        this.skip = skip;
    }

    public IItemCollectionRequest buildRequest() {
        return new ItemCollectionRequest(client, folderId, skip);
    }
}
