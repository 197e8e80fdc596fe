/*
 * Stand-in for com.onedrive.sdk.extensions.Folder (OneDrive SDK for Android, not served by any registry):
 * the facet that marks an item as a folder.
 */
package com.onedrive.sdk.extensions;

public class Folder {
}
