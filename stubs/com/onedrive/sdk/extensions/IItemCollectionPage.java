/*
 * Stand-in for com.onedrive.sdk.extensions.IItemCollectionPage (OneDrive SDK for Android, not served by any registry):
 * one page of a folder's children; getNextPage() is null on the last page.
 */
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();

    ItemCollectionRequestBuilder getNextPage();
}
