/*
 * Stand-in for the OneDrive SDK's drive request builder (OneDrive SDK for Android, not served by any registry):
 * what IOneDriveClient.getDrive() returns.
 */
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {
    private final IOneDriveClient client;

    DriveRequestBuilder(IOneDriveClient client) {
        this.client = client;
    }

    public DriveRequest buildRequest() {
        return new DriveRequest(client);
    }

    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(client, LocalDrive.ROOT_ID);
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(client, id);
    }
}
