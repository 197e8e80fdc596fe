/*
 * Stand-in for the OneDrive SDK's create-upload-session request (OneDrive SDK for Android, not served by any registry):
 * post() opens an upload session for the addressed item once its parent folder is known to exist.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

public class CreateSessionRequest {
    private final IOneDriveClient client;
    private final String itemId;
    private final ChunkedUploadSessionDescriptor descriptor;

    CreateSessionRequest(IOneDriveClient client, String itemId, ChunkedUploadSessionDescriptor descriptor) {
        this.client = client;
        this.itemId = itemId;
        this.descriptor = descriptor;
    }

    public UploadSession post() throws ClientException {
        LocalDrive.begin(client, "POST createSession for " + itemId
                + (descriptor != null && descriptor.name != null ? " (" + descriptor.name + ")" : ""));
        LocalDrive.checkUploadTarget(itemId);
        return new UploadSession(itemId);
    }
}
