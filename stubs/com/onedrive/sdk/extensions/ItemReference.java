/*
 * Stand-in for com.onedrive.sdk.extensions.ItemReference (OneDrive SDK for Android, not served by any registry):
 * points at another item (an item's parent) by id.
 */
package com.onedrive.sdk.extensions;

public class ItemReference {
    public String id;
}
