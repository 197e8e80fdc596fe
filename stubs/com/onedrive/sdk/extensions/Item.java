/*
 * Stand-in for com.onedrive.sdk.extensions.Item (OneDrive SDK for Android, not served by any registry):
 * a file or folder of the drive; folder is set for folders.
 */
package com.onedrive.sdk.extensions;

public class Item {
    public String id;
    public String name;
    public Folder folder;
    public ItemReference parentReference;
}
