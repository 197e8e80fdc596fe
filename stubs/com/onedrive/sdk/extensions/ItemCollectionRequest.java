/*
 * Stand-in for the OneDrive SDK's item collection request (OneDrive SDK for Android, not served by any registry):
 * pages of at most 200 children (sorted by name); POST creates a folder, failing when the name is
 * taken (the service's default conflict behaviour).
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.util.ArrayList;
import java.util.List;

public class ItemCollectionRequest implements IItemCollectionRequest {
    static final int PAGE_SIZE = 200;

    private final IOneDriveClient client;
    private final String folderId;
    private final int skip;

    ItemCollectionRequest(IOneDriveClient client, String folderId, int skip) {
        this.client = client;
        this.folderId = folderId;
        this.skip = skip;
    }

    @Override
    public IItemCollectionPage get() throws ClientException {
        LocalDrive.begin(client, "GET children of " + folderId + (skip > 0 ? " from " + skip : ""));
        List<Item> all = LocalDrive.children(folderId);
        int from = Math.min(skip, all.size());
        int to = Math.min(from + PAGE_SIZE, all.size());
        ItemCollectionRequestBuilder next = to < all.size()
                ? new ItemCollectionRequestBuilder(client, folderId, to) : null;
        return new ItemCollectionPage(new ArrayList<>(all.subList(from, to)), next);
    }

    @Override
    public Item post(Item newItem) throws ClientException {
        LocalDrive.begin(client, "POST children of " + folderId);
        return LocalDrive.createFolder(folderId, newItem);
    }
}
