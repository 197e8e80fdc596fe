/*
 * Stand-in for the OneDrive SDK's item request builder (OneDrive SDK for Android, not served by any registry):
 * addresses one item by id (getRoot(), getItems(id)) or by a path below it (getItemWithPath).
 * Nothing is looked up until a request is executed.
 */
package com.onedrive.sdk.extensions;

public class ItemRequestBuilder {
    private final IOneDriveClient client;
    private final String itemId;

    ItemRequestBuilder(IOneDriveClient client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(client, itemId, 0);
    }

    public ItemRequestBuilder getItemWithPath(String path) {
        return new ItemRequestBuilder(client, LocalDrive.childId(itemId, path));
    }

    public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
        return new CreateSessionRequestBuilder(client, itemId, descriptor);
    }
}
