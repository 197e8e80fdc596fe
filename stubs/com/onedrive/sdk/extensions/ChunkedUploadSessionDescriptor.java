/*
 * Stand-in for com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor (OneDrive SDK for Android, not served by any registry):
 * the body of a create-upload-session request. The item the session writes is the one the request
 * is addressed to (getItemWithPath), so name is informational only.
 */
package com.onedrive.sdk.extensions;

public class ChunkedUploadSessionDescriptor {
    public String name;
}
