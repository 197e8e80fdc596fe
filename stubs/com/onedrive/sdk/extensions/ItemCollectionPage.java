/*
 * Stand-in for the OneDrive SDK's item collection page (OneDrive SDK for Android, not served by any registry).
 */
package com.onedrive.sdk.extensions;

import java.util.Collections;
import java.util.List;

public class ItemCollectionPage implements IItemCollectionPage {
    private final List<Item> items;
    private final ItemCollectionRequestBuilder nextPage;

    ItemCollectionPage(List<Item> items, ItemCollectionRequestBuilder nextPage) {
        this.items = Collections.unmodifiableList(items);
        this.nextPage = nextPage;
    }

    @Override
    public List<Item> getCurrentPage() {
        return items;
    }

    @Override
    public ItemCollectionRequestBuilder getNextPage() {
        return nextPage;
    }
}
