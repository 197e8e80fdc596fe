/*
 * Stand-in for com.onedrive.sdk.extensions.UploadSession (OneDrive SDK for Android, not served by any registry):
 * an open upload session for one item; createUploadProvider sends a stream's bytes into it.
 */
package com.onedrive.sdk.extensions;

import java.io.InputStream;

public class UploadSession {
    private final String itemId;

    UploadSession(String itemId) {
        this.itemId = itemId;
    }

    public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream inputStream,
                                                             int streamSize, Class<T> uploadTypeClass) {
        if (client == null || inputStream == null || uploadTypeClass == null || streamSize < 0) {
            throw new IllegalArgumentException("client, stream, size and upload type are required");
        }
        return new ChunkedUploadProvider<>(itemId, client, inputStream, streamSize, uploadTypeClass);
    }
}
