/*
 * Stand-in for the OneDrive SDK's create-upload-session request builder (OneDrive SDK for Android, not served by any registry).
 */
package com.onedrive.sdk.extensions;

public class CreateSessionRequestBuilder {
    private final IOneDriveClient client;
    private final String itemId;
    private final ChunkedUploadSessionDescriptor descriptor;

    CreateSessionRequestBuilder(IOneDriveClient client, String itemId, ChunkedUploadSessionDescriptor descriptor) {
        this.client = client;
        this.itemId = itemId;
        this.descriptor = descriptor;
    }

    public CreateSessionRequest buildRequest() {
        return new CreateSessionRequest(client, itemId, descriptor);
    }
}
